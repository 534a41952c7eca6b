// DataTable controls: each posts cform with a parm "<table id><suffix>" (DataTable.updateState).

// The id of the table (div class=dtBlock) holding el.
function dtId(el) {
	while (el.className != 'dtBlock') {
		el = el.parentNode;
	}
	return el.id;
}

function dtPost(el, suffix, value) {
	repost(dtId(el) + suffix, value);
}

function dtSort(th) {
	dtPost(th, '.scol', th.getElementsByTagName('div')[0].textContent);
}

function dtSelectBucket(bid, bucket) {
	repost(bid, bucket);
}

function dtExpand(img) {
	dtPost(img, '.collapsed', 'false');
}

function dtCollapse(img) {
	dtPost(img, '.collapsed', 'true');
}

function dtSelect(img) {
	dtPost(img, '.selectedRow', img.parentNode.parentNode.id);
}

function dtUnselect(img) {
	dtPost(img, '.unselectedRow', img.parentNode.parentNode.id);
}

function dtSelectAll(img) {
	dtPost(img, '.selected', 'all');
}

function dtUnselectAll(img) {
	dtPost(img, '.selected', '');
}

// A row click picks the row (toggles its selection) where a caller waits for
// a selection (hostScope, VSE) and the row has an id.
function dtPick(row) {
	if (!row.id || !document.cform.elements.hostScope) {
		return;
	}
	var picked = row.innerHTML.indexOf('img/check2.gif') >= 0;
	dtPost(row, picked ? '.unselectedRow' : '.selectedRow', row.id);
}
