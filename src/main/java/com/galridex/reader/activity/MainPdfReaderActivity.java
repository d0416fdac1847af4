package com.galridex.reader.activity;

/**
 * The reader of a downloaded PDF book: the same page viewer as FixedFormatReaderActivity, over
 * the book's downloaded file. Extras: BOOK_ID_EXIST, BOOK_TITLE (BOOK_WEB_URL is not needed for
 * a downloaded file).
 */
public class MainPdfReaderActivity extends FixedFormatReaderActivity {
}
