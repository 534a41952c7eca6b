// Controls that change data. The screens read a changed control as "new_<name>";
// cform also carries the control under its own name.

function setSelect(select) {
	repost('new_' + select.name, select.value);
}

function setCheck(box) {
	repost('new_' + box.name, box.checked ? 'true' : 'false');
}

// A changed select that waits for its Submit button: stop the refresh so the change is kept.
function kvSelect() {
	refreshOn = false;
}

function cancel() {
	return confirm('Discard the changes?');
}

function createNewTemplate(returnView) {
	post(document.nform, {v: 'ots', 'new': 'Create new', returnView: returnView});
}
