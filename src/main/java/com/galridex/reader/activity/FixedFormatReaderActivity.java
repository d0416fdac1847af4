/*
 * Opens the book file once and keeps it open for the activity's life. onCreate sets up the toolbar
 * and the two buttons, opens the file read-only through BookCacheUtils, and wraps it in one
 * PdfRenderer that every page load shares. showPage renders the chosen page into a new bitmap on
 * each call and sets which buttons may be pressed. The renderer and the descriptor are closed in
 * onDestroy, renderer first.
 */
package com.galridex.reader.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.swadcooking.android.R;

import java.io.IOException;

import jh.BookCacheUtils;

/**
 * Shows a downloaded fixed-format book one page at a time, rendered from its PDF file with the
 * platform PdfRenderer, with previous and next buttons. Extras: BOOK_ID_EXIST (the book's id,
 * which names the downloaded file) and BOOK_TITLE. A book whose file is missing or unreadable
 * is not opened.
 */
public class FixedFormatReaderActivity extends AppCompatActivity {

    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private ImageView pageImage;
    private TextView pageNumber;
    private Button previousButton;
    private Button nextButton;
    /**
     * Index of the page on screen, zero-based. The buttons step from it, and showPage sets it
     * before rendering.
     */
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_reader);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        pageImage = findViewById(R.id.page_image);
        pageNumber = findViewById(R.id.page_number);
        previousButton = findViewById(R.id.previous_page);
        nextButton = findViewById(R.id.next_page);
        // The bounds are not checked here: showPage disables a button whose step would leave the
        // page range.
        previousButton.setOnClickListener(v -> showPage(pageIndex - 1));
        nextButton.setOnClickListener(v -> showPage(pageIndex + 1));
        try {
            // If the file is missing or is not a readable PDF, an IOException lands in the catch
            // below.
            descriptor = ParcelFileDescriptor.open(BookCacheUtils.getBookFile(this,
                    getIntent().getStringExtra("BOOK_ID_EXIST")), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, ApplicationLevel.getInstance().getLocalizedString(
                    R.string.book_not_downloaded, "book_not_downloaded"), Toast.LENGTH_SHORT).show();
            finish();
            // Returning here keeps showPage(0) from running with a null renderer.
            return;
        }
        showPage(0);
    }

    /** Renders page index at twice its size in points, on white, and updates the buttons. */
    private void showPage(int index) {
        // Set first so the button lambdas always step from the page last asked for.
        pageIndex = index;
        PdfRenderer.Page page = renderer.openPage(index);
        // Doubling gives a sharper image than the page's point size. For example, a 612 × 792
        // point page becomes a 1224 × 1584 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
        // PdfRenderer draws only the page's content, so without a white fill the unpainted areas
        // would stay transparent.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows one open page at a time, so the page must be closed before the next
        // showPage opens another.
        page.close();
        pageImage.setImageBitmap(bitmap);
        int count = renderer.getPageCount();
        pageNumber.setText(getString(R.string.page_of, index + 1, count));
        // With 10 pages, index 0 disables Previous and index 9 disables Next. A one-page book
        // disables both.
        previousButton.setEnabled(index > 0);
        nextButton.setEnabled(index < count - 1);
    }

    @Override
    protected void onDestroy() {
        // Both fields are null when onCreate failed and called finish(), because onDestroy still
        // runs then. The renderer is closed before the descriptor it reads from.
        try {
            if (renderer != null) {
                renderer.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
