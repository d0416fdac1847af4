/* Typesets the article's formulas once MathJax (assets/mathjax/MathJax.js) has loaded; without it the TeX stays as written. */
if (window.MathJax && MathJax.Hub) { MathJax.Hub.Queue(['Typeset', MathJax.Hub, 'articleHtml']); }
