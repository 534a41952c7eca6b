// Navigation between views and windows.

function toView(v) {
	post(document.nform, {v: v});
}

function toViewKey(v, key) {
	post(document.nform, {v: v, key: key});
}

// Opens the current screen (graph "none") or only its graph ("g1") in a new window named id.
function tearOff(id, graph) {
	post(document.cform, {tornoff: 't', tornoffGraph: graph}, id);
}

function showBorder(id, on) {
	document.getElementById(id).className = on == 't' ? 'tearoffBorderActive' : 'tearoffBorderInactive';
}
