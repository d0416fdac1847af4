/* Reader settings of a course article, called by the app as javascript: URLs. */
function articleElement() {
    return document.getElementById('articleHtml') || document.body;
}

/* Puts one class of a group on the element, taking the others of the group off. */
function switchClass(element, group, name) {
    group.forEach(function (other) { element.classList.remove(other); });
    element.classList.add(name);
}

function updateFontSize(size) {
    articleElement().style.fontSize = size + 'px';
}

function changeTheme(theme) {
    switchClass(document.body, ['white', 'night', 'sepia'], theme);
}

function changeLineHeight(lineHeight) {
    switchClass(articleElement(), ['line-height-small', 'line-height-medium', 'line-height-large'], lineHeight);
}

function changeTextAlignment(alignment) {
    switchClass(articleElement(), ['justify-left', 'justify-center', 'justify'], alignment);
}
