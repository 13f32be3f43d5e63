// Opens and closes a section of a stored Oxford page when its heading is tapped.
document.addEventListener('click', function (event) {
    var heading = event.target.closest('.toggle');
    if (heading) heading.parentNode.classList.toggle('closed');
});
