package com.valletec.match.matchtemplate.fragments;

/**
 * A PDF is shown like any other url: UrlHelper prefixes it with the docs viewer url and opens it
 * in the web view dialog.
 */
public class PdfDialogFragment extends WebViewDialogFragment {
}
