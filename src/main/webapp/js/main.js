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
// A right click on a table cell, or on the filters shown, opens the filter menu.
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
	c = document.querySelectorAll('.dtBlock td.dtCell, .dtBlock td.sorted, .dtBlock #filterInfo');
	for (i = 0; i < c.length; i++) {
		c[i].addEventListener('contextmenu', menuShow);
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

// The menu div of Screen.printTop: the filter commands of a DataTable
// (<table id>.fcmd addi, adde, del or clear, with <table id>.fstr) on a cell's value.
function menuShow(e) {
	var m = document.getElementById('menu'), text = e.currentTarget.textContent.trim(), d, i;
	var items = [['addi', 'Show only "' + text + '"'], ['adde', 'Hide "' + text + '"'],
		['del', 'Remove filter "' + text + '"'], ['clear', 'Clear filters']];
	m.innerHTML = '';
	for (i = 0; i < items.length; i++) {
		d = document.createElement('div');
		d.textContent = items[i][1];
		d.fcmd = items[i][0];
		d.fstr = text;
		d.table = dtId(e.currentTarget);
		m.appendChild(d);
	}
	m.style.left = e.pageX + 'px';
	m.style.top = e.pageY + 'px';
	m.style.display = 'block';
	e.preventDefault();
}

function menuHide() {
	document.getElementById('menu').style.display = 'none';
}

function menuExec(e) {
	var t = e.target, parms = {};
	if (e.button != 0) {
		return;	// the right button that opened the menu
	}
	menuHide();
	if (t.fcmd) {
		parms[t.table + '.fcmd'] = t.fcmd;
		parms[t.table + '.fstr'] = t.fstr;
		post(document.cform, parms);
	}
}

function menuToggle(e) {
	if (e.target.fcmd) {
		e.target.className = e.type == 'mouseover' ? 'menuOn' : '';
	}
}

// The SIM "Applications" tab page: fit the iframe that holds it to its content.
function setIframeHeight() {
	var d = document.getElementById('APPIFRAME');
	if (d && window.frameElement) {
		window.frameElement.style.height = (d.offsetHeight + 40) + 'px';
	}
	pageInit();
}
