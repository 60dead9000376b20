/*
 * Shows the rows of ART_GROUPS as a grid of buttons, one page at a time, with previous and next
 * buttons and a "current/total" label. onCreate wires the fixed buttons and then waits for the
 * first global layout of the button area, because the grid size is computed from that area's
 * measured width and height. loadButtons rebuilds the grid for one page and stores currentPage and
 * pageCount, which loadPrevPage and loadNextPage read to pick and clamp the next page. Tapping a
 * group stores its id in Globals.ArticleGroupID and opens OdabirAriklaActivity. With exactly one
 * group, loadButtons skips the grid and navigates on at once.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OdabirGrupeActivity extends Activity {
    private RelativeLayout _btnLayout = null;
    protected Button nextPageButton;
    protected Button prevPageButton;
    /**
     * 1-based index of the page currently drawn, set by loadButtons only after a page is built.
     */
    private int currentPage = 1;
    /**
     * Total pages from the last successful loadButtons run, used by loadNextPage as the upper
     * bound.
     */
    private int pageCount = 1;


    @Override
    public void onBackPressed() {
        // Instead of the default finish, back always starts MainOptionsActivity, and super is not
        // called.
        back(null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odabir_grupe);

        _btnLayout = findViewById(R.id.layoutButtons);

        TextView pagerLabel = findViewById(R.id.pagerLabel);
        pagerLabel.setVisibility(View.VISIBLE);

        Button btnNazad = findViewById(R.id.btnNazad);
        btnNazad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back(view);
            }
        });


        Button btnNext = findViewById(R.id.btnNext);
        btnNext.setBackgroundColor(Color.parseColor("#0A49B0"));
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNextPage();
            }
        });


        Button btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setBackgroundColor(Color.parseColor("#0A49B0"));
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPrevPage();
            }
        });

        Button btnNarudzba = findViewById(R.id.btnNarudzba);
        btnNarudzba.setBackgroundColor(Color.parseColor("#FF3388"));
        btnNarudzba.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNarudzba(view);
            }
        });


        // Before the first layout pass the button area reports width and height 0, so the first
        // page is built only once the layout has real dimensions.
        ViewTreeObserver vto = _btnLayout.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Below Jelly Bean the removal method has the older name. Removing the listener
                // first keeps later layout passes, including those caused by adding buttons, from
                // rebuilding page 1 again.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    _btnLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    _btnLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                OdabirGrupeActivity.this.loadButtons(currentPage);
            }
        };
        vto.addOnGlobalLayoutListener(layoutListener);
    }

    private void loadButtons(int page_index) {
        RelativeLayout _layout = findViewById(R.id.layoutButtons);

        SQLiteDatabase cdb = Helpers.getDatabase(this);
        Cursor c = null;

        try {
            try {

                // Clears the previous page's buttons so each call starts from an empty grid.
                _layout.removeAllViewsInLayout();

                int screenWidth = _layout.getWidth();
                int screenHeight = _layout.getHeight();

                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                int rotation = display.getRotation();

                // These defaults are overwritten in both branches below.
                int bw = 50;
                int bh = 50;
                int bfs = 0;
                // Only ROTATION_0 uses the portrait settings; 90, 180 and 270 degrees all use the
                // landscape ones.
                if (rotation == Surface.ROTATION_0) {
                    ButtonsOnPage buttonOptionsPortrait = Helpers.getGroupButtonsOnPage(this, Helpers.ScreenOrientation.Portrait);
                    // Each cell is the area split by the configured count, minus a 4 px gap. For
                    // example, a width of 1080 with 4 across gives 270 - 4 = 266 px.
                    bw = Math.round((screenWidth / buttonOptionsPortrait.Horizontal) - 4);
                    bh = Math.round((screenHeight / buttonOptionsPortrait.Vertical) - 4);
                    bfs = buttonOptionsPortrait.FontSize;
                } else {
                    ButtonsOnPage buttonOptionsLandscape = Helpers.getGroupButtonsOnPage(this, Helpers.ScreenOrientation.Landscape);
                    bw = Math.round((screenWidth / buttonOptionsLandscape.Horizontal) - 4);
                    bh = Math.round((screenHeight / buttonOptionsLandscape.Vertical) - 4);
                    bfs = buttonOptionsLandscape.FontSize;
                }

                // The per-row and per-column counts are derived back from the button size: 1080 /
                // (266 + 4) = 4. PageSize is then, for example, 4 × 3 = 12.
                int horizontalNum = (int) Math.floor((float) screenWidth / (bw + 4));
                int verticalNum = (int) Math.floor((float) screenHeight / (bh + 4));
                int PageSize = verticalNum * horizontalNum;

                // Paging relies on this fixed order, so the same groups land on the same page on
                // every call.
                c = cdb.rawQuery("SELECT * FROM ART_GROUPS ORDER BY sort, naziv", null);
                int groupCount = c.getCount();
                // With no groups the grid stays empty, and the pager and currentPage are left
                // unchanged.
                if (groupCount == 0) {
                    return;
                } else if (groupCount == 1) {
                    // A missing BACK_TO extra raises an exception here, which the catch below
                    // turns into a ConfirmActivity message.
                    Bundle extras = getIntent().getExtras();
                    String backTo = extras.getString("BACK_TO").toString();
                    //if we came from MainOptions go back to main options, otherwise continue with OdabirArtikla
                    if (backTo.equals("MAIN")) {
                        Intent mainOptionsActivity = new Intent(this, MainOptionsActivity.class);
                        startActivity(mainOptionsActivity);
                        return;
                    } else {
                        // Moves to the only row so its id can be read.
                        c.moveToNext();
                        Globals.ArticleGroupID = c.getInt(c.getColumnIndex("id"));

                        Intent myIntent = new Intent(OdabirGrupeActivity.this, OdabirAriklaActivity.class);
                        myIntent.putExtra("BACK_TO", "");
                        OdabirGrupeActivity.this.startActivity(myIntent);
                        return;
                    }
                }

                // For example, 30 groups with 12 per page gives ceil(2.5) = 3 pages.
                int pageNumber = (int)Math.ceil((float)groupCount / PageSize);
                pageCount = pageNumber;
                int visible = View.VISIBLE;
                // With one page, the arrows become invisible but keep their space, while
                // setPagerVisibility turns the label to GONE.
                if (pageCount > 1) {
                    visible = View.VISIBLE;
                } else {
                    visible = View.INVISIBLE;
                }

                Button btnPrev = findViewById(R.id.btnPrev);
                Button btnNext = findViewById(R.id.btnNext);

                btnPrev.setVisibility(visible);
                btnNext.setVisibility(visible);
                this.setPagerVisibility(visible);

                // count is the number of buttons in the current row, and buttonsPlaced is the
                // number of buttons on this page.
                int count = 0;
                int buttonsPlaced = 0;

                int finalTopOffset = 0;
                int finalLeftOffset = 0;
                int groupNumber = 1;
                // This is the 1-based position of the first group on the page. Page 3 with 12 per
                // page starts at group 25, and groupNumber counts the rows skipped before it.
                int from = page_index == 1 ? 1 : (page_index - 1)*PageSize + 1;

                while (c.moveToNext()) {
                    // skip the groups shown on earlier pages
                    if (from > groupNumber) {
                        groupNumber++;
                        continue;
                    }

                    // When a row holds horizontalNum buttons, the next button starts a new row one
                    // cell height lower at the left edge.
                    if (horizontalNum <= count) {
                        finalTopOffset += (bh + 4);
                        finalLeftOffset = 0;
                        count = 0;
                    }
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    // Buttons are placed absolutely through top and left margins inside the
                    // RelativeLayout.
                    lp.setMargins(finalLeftOffset, finalTopOffset, 0, 0);

                    Button btn = new Button(this);

                    btn.setWidth(bw);
                    btn.setHeight(bh);

                    String btn_title = c.getString(c.getColumnIndex("naziv"));
                    btn.setText(btn_title);
                    if (bfs > 0) {
                        btn.setTextSize(bfs);
                    }

                    // A stored 0 means no custom colour, and the global default button colour is
                    // used.
                    int buttonColor = c.getInt(c.getColumnIndex("boja"));
                    if (buttonColor != 0) {
                        //The color is stored as an int; pad its hex form to six digits
                        String hexColor = "000000" + Integer.toHexString(buttonColor);
                        // Only the last six hex digits are kept, so 255 becomes "0000ff". A value
                        // with more digits, such as a negative int, loses its leading ones.
                        hexColor = hexColor.substring(hexColor.length() - 6);
                        btn.setBackgroundColor(Color.parseColor("#" + hexColor));
                    } else {
                        btn.setBackgroundColor(Globals.getButtonBackColor());
                    }
                    btn.setAllCaps(false);
                    btn.setTextColor(Globals.getForeColor());

                    // buttonClick reads this tag as the group id.
                    btn.setTag(c.getInt(c.getColumnIndex("id")));
                    // A group titled "SVE" always gets tag 0 regardless of its id, so choosing it
                    // sets ArticleGroupID to 0.
                    if (btn_title.equals("SVE")) {
                        btn.setTag(0);
                    }
                    btn.setLayoutParams(lp);
                    _layout.addView(btn);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            buttonClick(view);
                        }
                    });

                    // Tints the button while pressed and clears the tint on release. Returning
                    // false lets the click listener still fire.
                    btn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    v.getBackground().setColorFilter(ContextCompat.getColor(v.getContext(), R.color.button_pressed), PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                }
                                case MotionEvent.ACTION_UP: {
                                    v.getBackground().clearColorFilter();
                                    v.invalidate();
                                    break;
                                }
                            }
                            return false;
                        }
                    });

                    count++;
                    buttonsPlaced++;
                    finalLeftOffset = finalLeftOffset + (bw + 4);
                    // Stops once the page is full, so later rows are never read.
                    if (buttonsPlaced >= PageSize) {
                        break;
                    }
                }
                // currentPage changes only when the page is built without an exception.
                currentPage = page_index;
                setPager(pageNumber, currentPage);
            } catch (Exception e) {
                Intent m = new Intent(this, ConfirmActivity.class);
                m.putExtra("MESSAGE", e.getMessage());
                this.startActivity(m);
            }
        } finally {
            // Closes the cursor on every path, including the early returns above. The database
            // itself is not closed here.
            if (c != null) c.close();
        }
    }

    void buttonClick(View b) {
        Button btn = (Button) b;
        // The tag holds an Integer set in loadButtons, unboxed here.
        Globals.ArticleGroupID = (int) btn.getTag();

        Intent myIntent = new Intent(OdabirGrupeActivity.this, OdabirAriklaActivity.class);
        myIntent.putExtra("BACK_TO", "");
        OdabirGrupeActivity.this.startActivity(myIntent);
    }

    final void back(View v) {
        Intent myIntent = new Intent(this, MainOptionsActivity.class);
        myIntent.putExtra("BACK_TO", "");
        startActivity(myIntent);
    }

    final void showNarudzba(View v) {
        Intent myIntent = new Intent(this, NarudzbaActivity.class);
        startActivity(myIntent);
    }

    private void loadPrevPage() {
        // Stops at page 1. Pressing previous on the first page reloads page 1.
        int page_index =  currentPage - 1;
        page_index = page_index <= 0 ? 1 : page_index;
        loadButtons(page_index);
    }

    private void loadNextPage() {
        int page_index =  currentPage + 1;
        // Stops at pageCount. Pressing next on the last page rebuilds that same page.
        page_index = page_index >= pageCount ? pageCount : page_index;
        loadButtons(page_index);
    }

    public void setPagerVisibility(int visible) {
        // INVISIBLE is turned into GONE so the hidden label takes no space. Other values are
        // applied as given.
        if (visible == View.INVISIBLE) {
            visible = View.GONE;
        }
        TextView pagerLabel = findViewById(R.id.pagerLabel);
        pagerLabel.setVisibility(visible);
    }

    public void setPager(int allPages, int currentPage) {
        TextView pagerLabel = findViewById(R.id.pagerLabel);
        // The parameter hides the field of the same name. For example, page 2 of 3 shows "2/3".
        pagerLabel.setText(String.format("%d/%d", currentPage, allPages));
    }
}
