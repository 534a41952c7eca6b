// Form helpers shared by all screens. A page has two forms: nform carries the
// tear-off, validation and return parms, cform wraps the screen and adds v and key.

// Sets a hidden input of form (made when missing) and returns it.
function setParm(form, name, value) {
	var e = form.elements[name];
	if (!e || e.type != 'hidden') {
		e = document.createElement('input');
		e.type = 'hidden';
		e.name = name;
		form.appendChild(e);
	}
	e.value = value;
	return e;
}

// Posts form with parms (name: value) added, into the window target if given,
// then takes the parms off again so the page keeps its own state.
function post(form, parms, target) {
	var undo = [], n, e;
	for (n in parms) {
		e = form.elements[n];
		if (e && e.type == 'hidden') {
			undo.push([e, e.value]);
		} else {
			e = setParm(form, n, '');
			undo.push([e]);
		}
		e.value = parms[n];
	}
	form.target = target || '';
	form.submit();
	form.target = '';
	for (var i = 0; i < undo.length; i++) {
		if (undo[i].length > 1) {
			undo[i][0].value = undo[i][1];
		} else {
			form.removeChild(undo[i][0]);
		}
	}
}

// Posts the current screen again (same v and key, its controls, the scroll
// position), with one parm added when name is given.
function repost(name, value) {
	var parms = {scrollX: window.pageXOffset, scrollY: window.pageYOffset};
	if (name) {
		parms[name] = value;
	}
	post(document.cform, parms);
}
