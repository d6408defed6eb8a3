/*
 * Pages a grid of items through a FragmentStatePagerAdapter. Each JSON result passed to
 * updatePages is parsed with Gson into a Content, whose Pages list is appended to pageList.
 * getItem hands the entry at a position to SlideGridFragment.newInstance together with this
 * adapter. Every constructor runs init, which sets the static 3-by-2 grid size shared by all
 * instances and clears showMarkSix for country code cn. Page entries may carry Bitmaps that
 * recycleBitmap frees, and the nested Content, Pages and Page classes mirror the JSON field names.
 */
package com.ralnozo.android.DDML.object;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.GridLayout;

import com.ralnozo.android.DDML.IMarkerApplication;
import com.ralnozo.android.DDML.MainActivity;
import com.ralnozo.android.DDML.menuFragment.CustomFragment;
import com.ralnozo.android.DDML.menuFragment.NativeHomeFragment;
import com.ralnozo.android.DDML.menuFragment.SlideGridFragment;
import com.google.gson.Gson;

import java.util.ArrayList;

public class SlideGridAdapter extends FragmentStatePagerAdapter {
    private MainActivity activity;

    private ArrayList<Pages> pageList;


    /**
     * Static, so every adapter's init resets them to 3 rows and 2 columns, and all instances share
     * the latest values.
     */
    public static int numOfRow;
    public static int numOfColumn;

    private final int fixedStartPosition = 1;
    private final int fixedPageNumber = 4;

    public GridLayout.LayoutParams params;
    public Fragment fragment;


    /**
     * totalPage comes from TotalPageCount in the latest non-empty batch; currentPage starts at 0.
     */
    public int totalPage = 0;
    public int currentPage = 0;

    public String pageTitle;
    public String pageMessage = "";

    public boolean loadingParams = false;
    public Content pagesContent;

    private final String[] TITLE_ARRAY = new String[]{
            "Sample Gas",
            "Home",
            "Auto",
            "Food",
            "Design",
            "Technology"};
    private final String[] IMG_ARRAY = new String[]{
            "http://storage.cms.example/cms-files/901/2/Thumbnail/sample-1-360.jpg",
            "http://storage.cms.example/cms-files/696/2/Logo/sample-2-360.jpg",
            "http://storage.cms.example/cms-files/704/2/Logo/sample-3-360.jpg",
            "http://storage.cms.example/cms-files/712/2/Logo/sample-4-360.jpg",
            "http://storage.cms.example/cms-files/720/2/Logo/sample-5-360.jpg",
            "http://storage.cms.example/cms-files/736/2/Logo/sample-6-360.jpg"};

    private final String[] URL_ARRAY = new String[]{
            "http://portal.cms.example/en-US",
            "http://webapp.cms.example/en-US/Merchant/Details/2696",
            "http://webapp.cms.example/en-US/Merchant/Details/2704",
            "http://webapp.cms.example/en-US/Merchant/Details/2712",
            "http://webapp.cms.example/en-US/Merchant/Details/2720",
            "http://webapp.cms.example/en-US/Merchant/Details/2736",
    };
    /**
     * Filled only by initDemo, with a single Pages entry built from the three parallel arrays
     * above.
     */
    private ArrayList<Pages> pageListDemo;

    /**
     * Defaults to true; init sets it to false when the country code is cn, ignoring case.
     */
    private boolean showMarkSix = true;

    public String currentPath;


    /**
     * Builds the adapter and loads its first batch at once. The child fragments are managed by the
     * host fragment's FragmentManager, and webServiceResult must be non-null because updatePages
     * calls replace on it.
     */
    public SlideGridAdapter(MainActivity activity, CustomFragment fragment, String webServiceResult, String path) {
        super(fragment.getFragmentManager());
        this.activity = activity;
        this.fragment = fragment;
        this.init();
        this.currentPath = path;
        updatePages(webServiceResult);
    }


    /**
     * Leaves pageList null, so getCount returns 0 until updatePages is called.
     */
    public SlideGridAdapter(MainActivity activity, CustomFragment fragment) {
        super(fragment.getFragmentManager());
        this.activity = activity;
        this.fragment = fragment;
        this.init();
    }

    public SlideGridAdapter(MainActivity activity, NativeHomeFragment fragment) {
        super(fragment.getFragmentManager());
        this.activity = activity;
        this.fragment = fragment;
        this.init();
    }

    public SlideGridAdapter(MainActivity activity, NativeHomeFragment fragment, String webServiceResult, String path) {
        super(fragment.getFragmentManager());
        this.activity = activity;
        this.fragment = fragment;
        this.init();
        this.currentPath = path;
        updatePages(webServiceResult);
    }

    /**
     * The country code must be non-null, since equalsIgnoreCase is called on it.
     */
    private void init() {
        numOfRow = 3;
        numOfColumn = 2;

        String countryCode = IMarkerApplication.getCountryCode();
        if (countryCode.equalsIgnoreCase("cn")) {
            this.showMarkSix = false;
        }
    }

    /**
     * void recycleBitmap()
     * recycles all bitmaps held by the loaded pages
     */
    public void recycleBitmap() {
        // Bitmaps are recycled but left referenced, so nothing may draw a page's image after this
        // call.
        if (this.pageList != null && this.pageList.size() > 0) {
            for (int i = 0; i < this.pageList.size(); i++) {
                Pages pages = this.pageList.get(i);
                if (pages.Page != null) {
                    for (int j = 0; j < pages.Page.size(); j++) {
                        Page page = pages.Page.get(j);
                        if (page.image != null) {
                            page.image.recycle();
                        }
                    }
                }
            }
        }
    }

    private void initDemo() {
        pageListDemo = new ArrayList<Pages>();
        Pages pages = new Pages();
        // With the 3-by-2 grid this makes 6 entries; j % 6 wraps the arrays if the grid grows.
        int fixedTotal = numOfRow * numOfColumn;
        for (int j = 0; j < fixedTotal; j++) {
            Page page = new Page();
            page.Title = TITLE_ARRAY[j % 6];
            page.ImgUrl = IMG_ARRAY[j % 6];
            page.DetailUrl = URL_ARRAY[j % 6];

            if (pages.Page == null) {
                pages.Page = new ArrayList<Page>();
            }

            pages.Page.add(page);
        }
        pageListDemo.add(pages);
    }


    /**
     * Appends rather than replaces. The first call keeps the parsed list itself as pageList and
     * later calls add to it, so getCount grows with each batch. Title and totalPage change only
     * when the batch is non-empty, and a parse that yields null or no Pages leaves everything but
     * pagesContent as it was.
     */
    public void updatePages(String webServiceResult) {
        Gson gson = new Gson();
        // End is a boolean in Content, so a numeric End of 4 is rewritten first; for example,
        // {"End":4} becomes {"End":false}, which Gson can then bind.
        webServiceResult = webServiceResult.replace("\"End\":4", "\"End\":false");
        pagesContent = gson.fromJson(webServiceResult, Content.class);

        if (this.pagesContent != null && this.pagesContent.Pages != null) {
            if (this.pageList == null) {
                this.pageList = this.pagesContent.Pages;
            } else {
                this.pageList.addAll(this.pagesContent.Pages);
            }

            if (this.pagesContent.Pages.size() > 0) {
                this.totalPage = this.pagesContent.TotalPageCount;
                this.pageTitle = this.pagesContent.Title;
            }
        }
    }

    @Override
    public int getCount() {
        return (this.pageList == null ? 0 : this.pageList.size());
    }

    @Override
    public Fragment getItem(int position) {

        // position must be below getCount; the fragment receives this adapter and its Pages entry.
        return SlideGridFragment.newInstance(this, this.pageList.get(position), position);
    }

    @SuppressWarnings("unused")
    public class Content {
        private boolean End;
        private int PageCount;
        private int LastPage;
        private int TotalPageCount;
        private String Title;
        private String Message;
        private ArrayList<Pages> Pages;

        public int getLastPage() {
            return this.LastPage;
        }

        public void setLastPage(int lastPage) {
            this.LastPage = lastPage;
        }

        public int getTotalPageCount() {
            return this.TotalPageCount;
        }

        public void setTotalPageCount(int totalPageCount) {
            this.TotalPageCount = totalPageCount;
        }

        public int getPageCount() {
            return this.PageCount;
        }

        public void setPageCount(int pageCount) {
            this.PageCount = pageCount;
        }

        public boolean isEnd() {
            return End;
        }

        public void setEnd(boolean end) {
            End = end;
        }

        public ArrayList<Pages> getPages() {
            return Pages;
        }

        public void setPages(ArrayList<Pages> pages) {
            Pages = pages;
        }

        public String getTitle() {
            return this.Title;
        }

        public void setTitle(String title) {
            this.Title = title;
        }

        public String getMessage() {
            return this.Message;
        }

        public void setMessage(String message) {
            this.Message = message;
        }
    }


    @SuppressWarnings({"unused", "serial"})
    public class Pages {
        private String LayoutStyle;
        private ArrayList<Page> Page;

        public String getLayoutStyle() {
            return LayoutStyle;
        }

        public void setLayoutStyle(String layoutStyle) {
            LayoutStyle = layoutStyle;
        }

        public ArrayList<Page> getPage() {
            return Page;
        }

        public void setPage(ArrayList<Page> page) {
            Page = page;
        }

        // Moves Page items from the front of pageList into this entry until it holds 6 or pageList
        // is empty, removing each moved item. It returns the same shortened list so a caller can
        // keep chunking. Example: an empty entry and a list of 8 gives 6 items here and a returned
        // list of 2. pageList must be non-null.
        public ArrayList<Page> createPage(ArrayList<Page> pageList) {

            if (this.Page == null) {
                this.Page = new ArrayList<Page>();
            }

            while (this.Page.size() < 6 && pageList.size() > 0) {
                this.Page.add(pageList.get(0));
                pageList.remove(0);
            }

            return pageList;
        }
    }

    @SuppressWarnings({"unused", "serial"})
    public static class Page {

        private String ImgUrl;
        private String Title;
        private String NodeId;
        private String DetailUrl;
        // Start at 1, so a cell spans one row and one column unless set otherwise.
        private int Rowspan = 1;
        private int Colspan = 1;
        // Freed by recycleBitmap.
        public Bitmap image;
        public boolean freeAccess = false;

        public String getImgUrl() {
            return ImgUrl;
        }

        public void setImgUrl(String imgUrl) {
            ImgUrl = imgUrl;
        }

        public String getTitle() {
            return Title;
        }

        public void setTitle(String title) {
            Title = title;
        }

        public String getNodeId() {
            return NodeId;
        }

        public void setNodeId(String nodeId) {
            NodeId = nodeId;
        }

        public String getDetailUrl() {
            return DetailUrl;
        }

        public void setDetailUrl(String detailUrl) {
            DetailUrl = detailUrl;
        }

        public int getRowspan() {
            return Rowspan;
        }

        public void setRowspan(int rowspan) {
            Rowspan = rowspan;
        }

        public int getColspan() {
            return Colspan;
        }

        public void setColspan(int colspan) {
            Colspan = colspan;
        }
    }

}
