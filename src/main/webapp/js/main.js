// Page set-up: scroll position, auto-refresh (refreshInterval, refreshOn and
// refreshOverride are written by Screen.printTop), return links, menu, iframe.

function pageInit() {
	var f = document.cform;
	if (!f) {
		return;
	}
	if (f.elements.scrollX && f.elements.scrollY) {
		window.scrollTo(f.elements.scrollX.value, f.elements.scrollY.value);
	}
	if (refreshInterval > 0) {
		setTimeout(function () {
			if (refreshOn && !window.refreshOverride) {
				repost();
			}
		}, refreshInterval);
	}
}

// Clicks on links and controls inside a table row are theirs alone: they do not pick the row.
function reconcileEventHandlers() {
	var rows = document.getElementsByTagName('tr'), i, j, c;
	for (i = 0; i < rows.length; i++) {
		if (rows[i].onclick) {
			c = rows[i].querySelectorAll('a, input, select, img');
			for (j = 0; j < c.length; j++) {
				c[j].addEventListener('click', stopBubble);
			}
		}
	}
}

function stopBubble(e) {
	e.stopPropagation();
}

// Written while the page loads when a caller (VSE) passed a return URL.
function printReturnLink(undoView) {
	document.write('<div class=returnLink><a href="javascript:toView(\'vseok\');">Continue to VSE</a>'
		+ ' | <a href="javascript:toView(\'' + undoView + '\');">Cancel to VSE</a></div>');
}

// Screen.printTop prints an empty menu div with these handlers; nothing fills it.
function menuHide() {
	document.getElementById('menu').style.display = 'none';
}

function menuExec(e) {
	menuHide();
}

function menuToggle(e) {
}

// The SIM "Applications" tab page: fit the iframe that holds it to its content.
function setIframeHeight() {
	var d = document.getElementById('APPIFRAME');
	if (d && window.frameElement) {
		window.frameElement.style.height = (d.offsetHeight + 40) + 'px';
	}
	pageInit();
}
