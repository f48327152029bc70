/*
 * Builds the shared screen for the media list activities: a top menu bar, a three-button side
 * navigation (local, collection, history), a small navigation bar used in portrait or
 * multi-window, a content area, and a search bar whose results show in a popup over the current
 * fragment. Subclasses supply the layout, their own views and the list refresh through the
 * abstract methods, and they set mCurrentFragment through replaceContainer. Media library and
 * thumbnail messages reach handleUpdateMsg while the activity is started, and they are forwarded
 * to mCurrentFragment. Most updates and player events are forwarded only while mCurrentFragment is
 * also the fragment registered through setResumeFragment. When the focus option is on, D-pad keys
 * move focus between the navigation buttons and the fragment's list, tracked by isFocusOnList.
 */
package com.ts.dvdplayer.base;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ts.dvdplayer.Constants;
import com.ts.dvdplayer.DVDApplication;
import com.ts.dvdplayer.adapter.BaseAdapter;
import com.ts.dvdplayer.helper.MediaRetriever;
import com.ts.dvdplayer.media.MediaLibrary;
import com.ts.dvdplayer.media.MediaWrapper;
import com.ts.dvdplayer.media.Thumbnailer;
import com.ts.dvdplayer.utils.BitmapUtil;
import com.ts.dvdplayer.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.MediaPlayer;

/**
 * Subclasses must provide getContentLayoutId, initViews and updateList. The layout they return
 * must contain every view id looked up in the init methods, because each of those results is used
 * without a null check.
 */
public abstract class BaseListActivity extends BaseActivity
        implements TextView.OnEditorActionListener, TextWatcher, SwipeRefreshLayout.OnRefreshListener {
    // Menu
    protected View mMenuRoot;
    protected ImageView mMenuRefresh;
    protected ImageView mMenuSort;
    protected ImageView mMenuClear;
    private ImageView mMenuBack;
    private TextView mMenuTitle;
    private ImageView mMenuSearch;
    protected View mSearchLayout;
    private View mSearchClear;
    private AppCompatEditText mSearchInput;
    // Navigation
    protected View mNavRoot;
    private Button mNavItemLocal;
    private Button mNavItemCollection;
    private Button mNavItemHistory;
    // Small Navigation
    private View mNavRootSmall;
    private Button mNavItemLocalSmall;
    private Button mNavItemCollectionSmall;
    private Button mNavItemHistorySmall;
    // Content
    protected View mContentRoot;
    /**
     * Content layout params captured in initCommonViews. showSmallLayout swaps in match-parent
     * params and uses these to restore the full-size layout afterwards.
     */
    protected RelativeLayout.LayoutParams mContentLayoutParams;
    // SwipeRefresh
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Created in onCreate and started in onStart with the update handler, so thumbnail results
     * come back through handleUpdateMsg. It is stopped and cleared only when the activity is
     * finishing.
     */
    private Thumbnailer mThumbnailer;
    private MediaLibrary mMediaLibrary;

    /**
     * Current displayed fragment
     */
    protected BaseFragment mCurrentFragment;


    /**
     * Resume fragment
     */
    protected BaseFragment mResumeFragment;

    /**
     * Search result popup. It is built on the first search that has results and is reused after
     * that; dismissWindow and onBackPressed close it.
     */
    private PopupWindow mWindow;
    /**
     * Adapter for the popup's list. It stays null until fillContentView runs, which happens only
     * when mWindow is first built.
     */
    private BaseAdapter<MediaWrapper> mResultsAdapter;
    /**
     * True while D-pad focus is inside the fragment's list and false while it is on a navigation
     * button. onKeyDown picks its branch from this flag.
     */
    private boolean isFocusOnList;


    /**
     * Dispatches media library and thumbnailer messages on the handler thread.
     */
    @Override
    protected void handleUpdateMsg(android.os.Message msg) {
        switch (msg.what) {
            case Constants.Message.NO_MEDIA_NOTICE:
                // Closing the activity with the message code as its result code lets the calling
                // activity tell the two reasons apart.
                setResult(Constants.Message.NO_MEDIA_NOTICE);
                finish();
                break;
            case Constants.Message.SHOW_LOADING:
                setResult(Constants.Message.SHOW_LOADING);
                finish();
                break;
            case Constants.Message.UPDATE_LIST:
                updateList(mCurrentFragment);
                break;
            case Constants.Message.UPDATE_MOUNTED_STORAGE:
                // Only the local fragment shows mounted storage, so the other fragment types
                // ignore this message.
                if (mCurrentFragment.getFragmentType() == Constants.Value.FRAGMENT_LOCAL) {
                    mCurrentFragment.updateMountedStorage((String) msg.obj);
                }
                break;
            case Constants.Message.UPDATE_ITEM:
                updateItem((MediaWrapper) msg.obj);
                break;
            case Constants.Message.SCROLL_TO_CURRENT_MEDIA:
                if (mCurrentFragment != null) {
                    if (mResumeFragment == mCurrentFragment) {
                        mCurrentFragment.scrollToPosition();
                    }
                }
                break;
        }
    }

    /**
     * Skips the update when the current fragment is not the one registered as resumed, for example
     * right after replaceContainer and before that fragment reports itself.
     */
    private void updateItem(MediaWrapper mw) {
        if (mCurrentFragment != null) {
            if (mResumeFragment == mCurrentFragment) {
                mCurrentFragment.updateItem(mw);
            }

        }
    }

    /**
     * Fragments register themselves here. The check mResumeFragment == mCurrentFragment gates item
     * updates, scrolling and player events.
     */
    public void setResumeFragment(BaseFragment fragment) {
        mResumeFragment = fragment;
    }

    @Override
    protected void showUnmountedNotice(Message msg) {
        // fragment type 3 ignores unmount notices
        if (mCurrentFragment.getFragmentType() == Constants.Value.FRAGMENT_DVD) {
            return;
        }
        // The unmounted storage path travels in msg.obj. When arg1 is zero the fragment is also
        // told to play its default media; any other value only updates the list.
        mCurrentFragment.updateUnmountedStorage((String) msg.obj);
        if (msg.arg1 == 0) {
            mCurrentFragment.playDefaultMedia();
        }
    }

    /**
     * The order matters: setContentView must come before any findViewById, and initFocusDirection
     * relies on the nav buttons from initNavMenuViews. The starting orientation is saved so that
     * updateConfiguration reacts only to real orientation changes.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayoutId());
        initMenuViews();
        initNavMenuViews();
        initCommonViews();
        initViews();

        if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT) {
            initFocusDirection();
        }

        mOrientation = getResources().getConfiguration().orientation;
        Log.d(TAG, "onCreate: orientation = " + mOrientation);
        if (isUIInMultiWindowMode()) {
            showSmallLayout(true);
        }

        mMediaLibrary = MediaLibrary.getInstance();
        mThumbnailer = new Thumbnailer();
    }

    /**
     * The up and down ids form a ring local → collection → history → local, so moving past either
     * end wraps around. In onKeyDown, a next-focus id of 0 means "move into the list" and a
     * button's own id means the key is consumed.
     */
    private void initFocusDirection() {
        int local = ResourceUtils.getId("btn_nav_local");
        int collection = ResourceUtils.getId("btn_nav_collection");
        int history = ResourceUtils.getId("btn_nav_history");

        setNextFocusLeftRightId(mNavItemLocal, local, 0);
        setNextFocusUpDownId(mNavItemLocal, history, collection);

        setNextFocusLeftRightId(mNavItemCollection, collection, 0);
        setNextFocusUpDownId(mNavItemCollection, local, history);

        setNextFocusLeftRightId(mNavItemHistory, history, 0);
        setNextFocusUpDownId(mNavItemHistory, collection, local);

        // Focus starts on the button whose id was saved for the current media type (audio or
        // video), with local as the default. This is skipped in DVD mode because the nav is hidden
        // there.
        if (!isDvdMode) {
            int resumeFragmentId;
            if(getCurrentMediaType() == Constants.Value.TYPE_AUDIO){
                resumeFragmentId = mSettings.getInt(Constants.Key.CURRENT_AUDIO_FRAGMENT_ID, local);
            }else {
                resumeFragmentId = mSettings.getInt(Constants.Key.CURRENT_VIDEO_FRAGMENT_ID, local);
            }
            if (resumeFragmentId == local) {
                updateFocusView(mNavItemLocal);
            } else if (resumeFragmentId == collection) {
                updateFocusView(mNavItemCollection);
            } else if (resumeFragmentId == history) {
                updateFocusView(mNavItemHistory);
            }
        }
    }

    /**
     * A ViewStub can be inflated only once, so this must run a single time. openSearchMode ensures
     * that by calling it only while mSearchLayout is null.
     */
    protected void initSearchViews() {
        ViewStub stub = (ViewStub) findViewById(ResourceUtils.getId("search_viewstub"));
        stub.inflate();
        mSearchLayout = findViewById(ResourceUtils.getId("search_layout"));
        mSearchClear = findViewById(ResourceUtils.getId("search_clear_input"));
        mSearchClear.setOnClickListener(this);
        mSearchInput = (AppCompatEditText) findViewById(ResourceUtils.getId("et_search_input"));
        mSearchInput.addTextChangedListener(this);
        mSearchInput.setOnEditorActionListener(this);
    }

    /**
     * Every menu button sends its clicks to this activity's onClick, which tells them apart by
     * view id.
     */
    private void initMenuViews() {
        mMenuRoot = findViewById(ResourceUtils.getId("menu_root_layout"));
        mMenuBack = (ImageView) findViewById(ResourceUtils.getId("btn_menu_backarrow"));
        mMenuTitle = (TextView) findViewById(ResourceUtils.getId("tv_menu_title"));
        mMenuRefresh = (ImageView) findViewById(ResourceUtils.getId("btn_menu_refresh"));
        mMenuSort = (ImageView) findViewById(ResourceUtils.getId("btn_menu_sort"));
        mMenuClear = (ImageView) findViewById(ResourceUtils.getId("btn_menu_clear"));
        mMenuSearch = (ImageView) findViewById(ResourceUtils.getId("btn_menu_search"));
        mMenuBack.setOnClickListener(this);
        mMenuRefresh.setOnClickListener(this);
        mMenuSort.setOnClickListener(this);
        mMenuClear.setOnClickListener(this);
        mMenuSearch.setOnClickListener(this);
    }

    /**
     * Only the local button changes with the media type: it gets an audio or a video background
     * and label. The whole nav column is hidden in DVD mode.
     */
    private void initNavMenuViews() {
        mNavRoot = findViewById(ResourceUtils.getId("nav_menu_root"));
        mNavItemLocal = (Button) findViewById(ResourceUtils.getId("btn_nav_local"));
        mNavItemCollection = (Button) findViewById(ResourceUtils.getId("btn_nav_collection"));
        mNavItemHistory = (Button) findViewById(ResourceUtils.getId("btn_nav_history"));

        if (getCurrentMediaType() == Constants.Value.TYPE_AUDIO) {
            mNavItemLocal.setBackgroundResource(ResourceUtils.getDrawableId("btn_nav_local_music_background"));
            mNavItemLocal.setText(ResourceUtils.getStringId("local_audio"));
        } else {
            mNavItemLocal.setBackgroundResource(ResourceUtils.getDrawableId("btn_nav_local_video_background"));
            mNavItemLocal.setText(ResourceUtils.getStringId("local_video"));
        }

        mNavItemLocal.setOnClickListener(this);
        mNavItemCollection.setOnClickListener(this);
        mNavItemHistory.setOnClickListener(this);
        mNavRoot.setVisibility(isDvdMode ? View.GONE : View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button frees its space in the menu bar.
     */
    public void showMenuClear(boolean isShow) {
        mMenuClear.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    // The menu title is left unchanged.
    @Override
    public void setTitle(int titleId) {
    }

    // The menu title is left unchanged.
    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * mRoot fits system windows only when a translucent bar is in use. Swipe refresh is disabled,
     * so the pull gesture does nothing and the spinner appears only through toggleRefresh.
     */
    private void initCommonViews() {
        mRoot = findViewById(ResourceUtils.getId("root"));
        mRoot.setFitsSystemWindows(isNeedTranslucentBar());

        mContentRoot = findViewById(ResourceUtils.getId("content_layout_root"));
        mContentLayoutParams = (RelativeLayout.LayoutParams) mContentRoot.getLayoutParams();

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(ResourceUtils.getId("swipe_refresh_layout"));
        mSwipeRefreshLayout.setColorSchemeResources(ResourceUtils.getColorId("colorAccent"));
        mSwipeRefreshLayout.setEnabled(false);
    }

    /**
     * The null check lets callers use this before initCommonViews has run without crashing.
     */
    public void toggleRefresh(boolean enabled) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(enabled);
        }
    }


    /**
     * Acts only when the orientation differs from the last one recorded. For example, landscape to
     * portrait calls showSmallLayout(true); a later configuration change that stays in portrait,
     * such as a multi-window resize, does nothing.
     */
    private void updateConfiguration(Configuration newConfig) {
        int newOrientation = newConfig.orientation;
        Log.d(TAG, "updateConfiguration: orientation = " + newOrientation);
        Log.d(TAG, "updateConfiguration: last orientation = " + mOrientation);
        if (mOrientation != newOrientation) {
            mOrientation = newOrientation;
            boolean isPortrait = (mOrientation == Configuration.ORIENTATION_PORTRAIT);

            showSmallLayout(isPortrait);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateConfiguration(newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        updateConfiguration(newConfig);
    }

    /**
     * In small mode, the menu and the large nav are hidden and the small nav is shown, inflated
     * from its stub the first time. In full mode, the small nav is hidden and the large nav comes
     * back unless in DVD mode. The search bar is hidden in both directions.
     */
    private void showSmallLayout(boolean toSmall) {
        mMenuRoot.setVisibility(toSmall ? View.GONE : View.VISIBLE);
        mNavRoot.setVisibility(toSmall ? View.GONE : (isDvdMode ? View.GONE : View.VISIBLE));

        if (mSearchLayout != null) {
            mSearchLayout.setVisibility(View.GONE);
        }

        if (toSmall && !isDvdMode) {
            if (mNavRootSmall == null) {
                ViewStub viewStub = (ViewStub) findViewById(ResourceUtils.getId("small_nav_menu_layout"));
                viewStub.inflate();

                mNavRootSmall = findViewById(ResourceUtils.getId("small_nav_menu_root"));
                mNavItemLocalSmall = (Button) findViewById(ResourceUtils.getId("btn_nav_local_small"));
                mNavItemCollectionSmall = (Button) findViewById(ResourceUtils.getId("btn_nav_collection_small"));
                mNavItemHistorySmall = (Button) findViewById(ResourceUtils.getId("btn_nav_history_small"));

                mNavItemLocalSmall.setOnClickListener(this);
                mNavItemCollectionSmall.setOnClickListener(this);
                mNavItemHistorySmall.setOnClickListener(this);
            }
            // The small nav copies the local button's look and the current selection from the
            // large nav, since updateNavItem may have changed it while the small nav was hidden.
            mNavRootSmall.setVisibility(View.VISIBLE);

            if (getCurrentMediaType() == Constants.Value.TYPE_AUDIO) {
                mNavItemLocalSmall.setBackgroundResource(ResourceUtils.getDrawableId("btn_nav_local_music_background_small"));
                mNavItemLocalSmall.setText(ResourceUtils.getStringId("local_audio"));
            } else {
                mNavItemLocalSmall.setBackgroundResource(ResourceUtils.getDrawableId("btn_nav_local_video_background_small"));
                mNavItemLocalSmall.setText(ResourceUtils.getStringId("local_video"));
            }
            updateNavItemStatus();

            // For video, the local and collection fragments are switched from grid to list when
            // entering small mode.
            if (getCurrentMediaType() == Constants.Value.TYPE_VIDEO) {
                int fragmentType = mCurrentFragment.getFragmentType();
                if (fragmentType == Constants.Value.FRAGMENT_LOCAL) {
                    mCurrentFragment.translateGridToList();
                } else if (fragmentType == Constants.Value.FRAGMENT_COLLECTION) {
                    mCurrentFragment.translateGridToList();
                }
            }
        } else {
            if (mNavRootSmall != null) {
                mNavRootSmall.setVisibility(View.GONE);
            }
        }

        if (toSmall) {
            // -1 is MATCH_PARENT for both width and height, so in small mode the content fills the
            // root and gets its own background.
            RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(-1, -1);
            mContentRoot.setLayoutParams(contentLayoutParams);
            mContentRoot.setBackgroundResource(ResourceUtils.getDrawableId("list_bg_s"));
        } else {
            mContentRoot.setLayoutParams(mContentLayoutParams);
            mContentRoot.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Mirrors the large buttons' selection onto the small ones. It requires that the small nav has
     * already been inflated.
     */
    private void updateNavItemStatus() {
        mNavItemLocalSmall.setSelected(mNavItemLocal.isSelected());
        mNavItemCollectionSmall.setSelected(mNavItemCollection.isSelected());
        mNavItemHistorySmall.setSelected(mNavItemHistory.isSelected());
    }

    /**
     * Runs once the base activity reports a connection: it shows the content and asks the subclass
     * to refresh the current fragment's list.
     */
    @Override
    protected void onConnected() {
        showContentView(true);
        updateList(mCurrentFragment);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so library updates are not handled while the
        // activity is stopped.
        mMediaLibrary.addUpdateHandler(mUpdateHandler);
        mThumbnailer.start(mUpdateHandler);
    }

    @Override
    protected void onStop() {
        // The handler is removed first, so no update message arrives while the activity is being
        // stopped. The popup is dismissed so its window does not outlive the activity's.
        mMediaLibrary.removeUpdateHandler(mUpdateHandler);
        super.onStop();
        dismissWindow(); // don't leak window
        if (isFinishing()) {
            mThumbnailer.stop();
            mThumbnailer.clearJobs();
        }
    }

    /**
     * commit() only schedules the transaction, so mCurrentFragment points to the new fragment
     * before that fragment's views exist.
     */
    protected void replaceContainer(int containerResId, BaseFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(containerResId, fragment)
                .commit();

        mCurrentFragment = fragment;
    }

    @Override
    protected void displayMediaList() {
    }

    /**
     * Not done for CD audio in DVD mode. The list is copied so the background task works on a
     * snapshot that later changes to the caller's list cannot affect. Pending jobs are cleared
     * first, so only the latest list gets queued.
     */
    public void updateThumbnails(List<MediaWrapper> list) {
        if (isDvdMode && Constants.isCDDA) {
            Log.d(TAG, "updateThumbnails: CD DISK Not Decoder");
            return;
        }
        final List<MediaWrapper> mediaList = new ArrayList<>(list);
        DVDApplication.runBackground(new Runnable() {
            @Override
            public void run() {
                if (mThumbnailer != null) {
                    mThumbnailer.clearJobs();
                    for (int i = 0; i < mediaList.size(); i++) {
                        mThumbnailer.addJob(mediaList.get(i));
                    }
                }
            }
        });
    }

    @Override
    protected void startPlayback() {

    }

    @Override
    public void onMediaPlayerEvent(MediaPlayer.Event event) {
        // Events are ignored unless the displayed fragment is the resumed one. Both handled cases
        // hand the fragment's own current media back to selectedCurrentMedia.
        if (mResumeFragment != mCurrentFragment) {
            return;
        }
        // EndReached counts only for media type 2; EncounteredError counts for every media type.
        if(getCurrentMediaType() == Constants.Value.TYPE_AUDIO && event.type == MediaPlayer.Event.EndReached){
            mCurrentFragment.selectedCurrentMedia(mCurrentFragment.getCurrentMedia());
        } else if (event.type == MediaPlayer.Event.EncounteredError) {
            mCurrentFragment.selectedCurrentMedia(mCurrentFragment.getCurrentMedia());
        }
    }

    /**
     * Called for UPDATE_LIST messages and from onConnected, always with mCurrentFragment.
     */
    public abstract void updateList(BaseFragment fragment);

    /**
     * When focus enters the list, the last focused nav view stops being focusable in touch mode,
     * so it does not keep the focus.
     */
    public void setFocusOnList(boolean focusOnList) {
        isFocusOnList = focusOnList;

        if (focusOnList && mLastFocusView != null) {
            mLastFocusView.setFocusableInTouchMode(false);
        }
    }

    /**
     * When focus is in the list: up and down go to super only if the fragment accepts the move;
     * left leaves the list for the local button once the fragment allows it; right passes only in
     * grid mode. Every other D-pad move is consumed. When focus is on a nav button, the button's
     * next-focus id decides where to go. For example, DOWN on local reads the collection id, which
     * selects and focuses the collection button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT) {
            if (mLastFocusView != null) {
                // -1 never equals 0 or a view id, so keys other than the four D-pad directions
                // fall through to super.
                int nextFocusId = -1;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (isFocusOnList) {
                            if (mCurrentFragment != null) {
                                if (mCurrentFragment.isUpdateItemFocus(true)) {
                                    return super.onKeyDown(keyCode, event);
                                }
                            }
                            return true;
                        } else {
                            nextFocusId = mLastFocusView.getNextFocusUpId();
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (isFocusOnList) {
                            if (mCurrentFragment != null) {
                                if (mCurrentFragment.isUpdateItemFocus(false)) {
                                    return super.onKeyDown(keyCode, event);
                                }
                            }
                            return true;
                        } else {
                            nextFocusId = mLastFocusView.getNextFocusDownId();
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (isFocusOnList) {
                            if (mCurrentFragment != null) {
                                if (!mCurrentFragment.isRemoveListFocus()) {
                                    return super.onKeyDown(keyCode, event);
                                }
                            }
                            // Leaving the list always lands on the local button, whatever fragment
                            // is shown.
                            setFocusOnList(false);
                            updateNavItem(ResourceUtils.getId("btn_nav_local"));
                            updateFocusView(mNavItemLocal);
                            return true;
                        } else {
                            nextFocusId = mLastFocusView.getNextFocusLeftId();
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (isFocusOnList) {
                            if (mCurrentFragment != null) {
                                if (mCurrentFragment.isGridList()) {
                                    return super.onKeyDown(keyCode, event);
                                }
                            }
                            return true;
                        } else {
                            nextFocusId = mLastFocusView.getNextFocusRightId();
                        }
                        break;
                }
                // 0 is the marker for "into the list". An empty list cannot take focus, so the key
                // is consumed and focus stays on the button.
                if (nextFocusId == 0) {
                    if (mCurrentFragment != null && mCurrentFragment.isListEmpty()) {
                        return true; // empty list cannot take focus
                    } else {
                        setFocusOnList(true);
                        return super.onKeyDown(keyCode, event);
                    }
                } else if (mLastFocusView.getId() == nextFocusId) {
                    return true;
                } else {
                    int local = ResourceUtils.getId("btn_nav_local");
                    int collection = ResourceUtils.getId("btn_nav_collection");
                    int history = ResourceUtils.getId("btn_nav_history");

                    if (nextFocusId == local) {
                        updateNavItem(nextFocusId);
                        updateFocusView(mNavItemLocal);
                        return true;
                    } else if (nextFocusId == collection) {
                        updateNavItem(nextFocusId);
                        updateFocusView(mNavItemCollection);
                        return true;
                    } else if (nextFocusId == history) {
                        updateNavItem(nextFocusId);
                        updateFocusView(mNavItemHistory);
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any click first closes the search popup. Ids are compared one by one because they are
     * resolved by name at runtime through ResourceUtils.
     */
    @Override
    public void onClick(View v) {
        dismissWindow();

        final int id = v.getId();
        if (id == ResourceUtils.getId("btn_menu_backarrow")) {
            finish();
            // Passing 0, 0 turns off the exit transition animation.
            overridePendingTransition(0,0);
        } else if (id == ResourceUtils.getId("btn_menu_refresh")) {
            onRefresh();
        } else if (id == ResourceUtils.getId("btn_menu_sort")) {
            // Only the local and collection fragments can change display method. Focus then goes
            // back to the current fragment's nav button, since the list views are rebuilt.
            final int fragmentType = mCurrentFragment.getFragmentType();
            if (fragmentType == Constants.Value.FRAGMENT_LOCAL ||
                    fragmentType == Constants.Value.FRAGMENT_COLLECTION) {
                mCurrentFragment.updateDisplayMethod();
            }
            if (Constants.Options.IS_DEAL_WITH_FOCUS_EVENT) {
                resetFocusView();
            }

        } else if (id == ResourceUtils.getId("btn_menu_search")) {
            openSearchMode(true);
        } else if (id == ResourceUtils.getId("btn_menu_clear")) {
            if (mCurrentFragment != null && mCurrentFragment.getFragmentType() == Constants.Value.FRAGMENT_HISTORY) {
                mCurrentFragment.clearHistory();
            }
        } else if (id == ResourceUtils.getId("search_clear_input")) {
            mSearchInput.setText("");
        } else if (id == ResourceUtils.getId("btn_nav_local") || id == ResourceUtils.getId("btn_nav_local_small")) {
            setFocusOnList(false);
            updateNavItem(ResourceUtils.getId("btn_nav_local"));
            updateFocusView(v);
        } else if (id == ResourceUtils.getId("btn_nav_collection") || id == ResourceUtils.getId("btn_nav_collection_small")) {
            setFocusOnList(false);
            updateNavItem(ResourceUtils.getId("btn_nav_collection"));
            updateFocusView(v);
        } else if (id == ResourceUtils.getId("btn_nav_history") || id == ResourceUtils.getId("btn_nav_history_small")) {
            setFocusOnList(false);
            updateNavItem(ResourceUtils.getId("btn_nav_history"));
            updateFocusView(v);
        }
    }

    /**
     * Fragment types other than local, collection and history leave focus where it is.
     */
    private void resetFocusView() {
        setFocusOnList(false);
        final int fragmentType = mCurrentFragment.getFragmentType();
        if (fragmentType == Constants.Value.FRAGMENT_LOCAL) {
            updateFocusView(mNavItemLocal);
        } else if (fragmentType == Constants.Value.FRAGMENT_COLLECTION) {
            updateFocusView(mNavItemCollection);
        } else if (fragmentType == Constants.Value.FRAGMENT_HISTORY) {
            updateFocusView(mNavItemHistory);
        }
    }

    /**
     * At most one button ends up selected; an id matching none clears all three. The small buttons
     * are only updated in multi-window mode once inflated, otherwise they catch up in
     * showSmallLayout.
     */
    protected void updateNavItem(int resId) {
        // Selecting a nav item always takes focus out of the list.
        setFocusOnList(false);
        int local = ResourceUtils.getId("btn_nav_local");
        int collection = ResourceUtils.getId("btn_nav_collection");
        int history = ResourceUtils.getId("btn_nav_history");

        boolean isLocal = resId == local;
        boolean isCollection = resId == collection;
        boolean isHistory = resId == history;

        mNavItemLocal.setSelected(isLocal);
        mNavItemCollection.setSelected(isCollection);
        mNavItemHistory.setSelected(isHistory);
        if (isUIInMultiWindowMode() && mNavItemLocalSmall != null) {
            mNavItemLocalSmall.setSelected(isLocal);
            mNavItemCollectionSmall.setSelected(isCollection);
            mNavItemHistorySmall.setSelected(isHistory);
        }
    }

    /**
     * Runs a 500 ms circular reveal centered on the search icon, growing from radius 0 to the menu
     * width when opening and shrinking back when closing. For example, an icon at left 600 with
     * width 48 gives cx = 624. The layout is made visible before the animation so the reveal can
     * draw even when closing.
     */
    private void openSearchMode(final boolean isOpen) {
        if (mSearchLayout == null) {
            initSearchViews();
        }

        int cx = mMenuSearch.getLeft() + mMenuSearch.getWidth() / 2;
        int cy = mMenuSearch.getTop() + mMenuSearch.getHeight() / 2;
        float radius1 = isOpen ? 0 : mMenuRoot.getWidth();
        float radius2 = isOpen ? mMenuRoot.getWidth() : 0;

        mSearchLayout.setVisibility(View.VISIBLE);
        android.animation.Animator anim = ViewAnimationUtils.createCircularReveal(mSearchLayout, cx, cy, radius1, radius2);
        anim.setDuration(500);
        anim.addListener(new android.animation.AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(android.animation.Animator animator) {
                if (isOpen) {
                    mSearchLayout.setVisibility(View.VISIBLE);
                    mMenuRoot.setVisibility(View.INVISIBLE);
                } else {
                    mSearchLayout.setVisibility(View.INVISIBLE);
                    mMenuRoot.setVisibility(View.VISIBLE);
                }
                // Clearing the input at the end of either direction triggers onTextChanged with
                // empty text. That dismisses the popup and hides the clear button, and
                // searchMedias returns early.
                mSearchInput.setText("");
            }
        });
        anim.start();
    }


    /**
     * Back closes things in layers: first the popup, then the search bar, and only then the
     * activity, with no transition animation.
     */
    @Override
    public void onBackPressed() {
        if (mWindow != null && mWindow.isShowing()) {
            mWindow.dismiss();
        } else {
            if (mSearchLayout != null && mSearchLayout.getVisibility() == View.VISIBLE) {
                openSearchMode(false);
            } else {
                super.onBackPressed();
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Builds the popup content. The view type is the media type, so each row binds the picture
     * into the video or the audio icon slot and hides the other slot.
     */
    protected View fillContentView() {
        View v = View.inflate(this, ResourceUtils.getLayoutId("search_results_list"), null);
        RecyclerView resultList = (RecyclerView) v.findViewById(ResourceUtils.getId("search_results_list"));
        resultList.setHasFixedSize(true);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        mResultsAdapter = new BaseAdapter<MediaWrapper>() {

            @Override
            protected int getLayoutId(int viewType) {
                return ResourceUtils.getLayoutId("search_list_item");
            }

            @Override
            public int getItemViewType(int position) {
                MediaWrapper mediaWrapper = getItem(position);
                return mediaWrapper.getType();
            }

            @Override
            protected void bindData(ViewHolder holder, int position) {
                MediaWrapper mediaWrapper = getItem(position);
                holder.setText(ResourceUtils.getId("search_item_title"), MediaRetriever.getPlayName(mediaWrapper));
                if(mediaWrapper.getType() == MediaWrapper.TYPE_VIDEO){
                    holder.setBitmap(ResourceUtils.getId("search_item_video_icon"),BitmapUtil.getMediaPicture(mediaWrapper));
                    holder.getChild(ResourceUtils.getId("search_item_audio_icon")).setVisibility(View.INVISIBLE);
                }else{
                    holder.setBitmap(ResourceUtils.getId("search_item_audio_icon"),BitmapUtil.getMediaPicture(mediaWrapper));
                    holder.getChild(ResourceUtils.getId("search_item_video_icon")).setVisibility(View.INVISIBLE);
                }
            }

            // Clicking a result closes the popup, which restores the display view, and then asks
            // the fragment to play that item.
            @Override
            protected void onClick(View v, ViewHolder holder, int position) {
                dismissWindow();
                if (mCurrentFragment != null) {
                    mCurrentFragment.playCurrentMedia(mResultsAdapter.getItem(position), true);
                }
            }
        };
        resultList.setAdapter(mResultsAdapter);
        return v;
    }

    /**
     * Dismissing the popup also fires its onDismiss listener, which shows the fragment's display
     * view again.
     */
    protected void dismissWindow() {
        if (mWindow != null && mWindow.isShowing()) {
            mWindow.dismiss();
        }
    }

    /**
     * Needs the currently focused view for its window token; it does nothing when no view has
     * focus.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Only the search action runs a query, which repeats the live search from onTextChanged and
     * then hides the keyboard. It returns true for every action, so the IME's default handling
     * never runs.
     */
    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_SEARCH) {
            if (textView != null && textView.getText().toString() != null) {
                searchMedias(textView.getText().toString());
            }
            hideSoftKeyboard();
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Searches live on every edit. The old popup is dismissed first, which restores the display
     * view, and the clear button is shown only while there is text.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (text != null) {
            dismissWindow();

            int visible = text.length() > 0 ? View.VISIBLE : View.GONE;
            mSearchClear.setVisibility(visible);
            searchMedias(text.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Empty queries are ignored. If the fragment finds matches, its display view is hidden and the
     * popup shows them; otherwise the display view is shown.
     */
    protected void searchMedias(String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        List<MediaWrapper> resultList = mCurrentFragment.getSearchResults(query);
        if (resultList != null && resultList.size() != 0) {
            mCurrentFragment.getDisplayView().setVisibility(View.INVISIBLE);
            showSearchResults(resultList);
        } else {
            mCurrentFragment.showDisplayView(true);
        }
    }

    /**
     * The popup is built once and then resized and refilled on each search. Its width is the
     * search bar width minus 24 and it is placed 12 to the right of the search bar, so the margin
     * is split evenly. For example, a bar 800 wide at x 100 gives a popup 776 wide at x 112. The
     * top is 10 below the display view, and the height is the display view's height minus 20.
     */
    private void showSearchResults(final List<MediaWrapper> resultList) {
        if (mWindow == null) {
            mWindow = new PopupWindow();
            mWindow.setTouchable(true);
            mWindow.setBackgroundDrawable(new ColorDrawable());
            mWindow.setContentView(fillContentView());
            mWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Restores the fragment's list view, which searchMedias hid while results were
                    // showing.
                    mCurrentFragment.showDisplayView(true);
                }
            });
        }

        mWindow.setWidth(mSearchLayout.getWidth() - 24);
        mWindow.setHeight(mCurrentFragment.getDisplayView().getHeight() - 20);
        mResultsAdapter.addAll(resultList);
        mResultsAdapter.notifyDataSetChanged();

        int[] location = new int[2];
        mSearchLayout.getLocationOnScreen(location);
        int xOffset = location[0];
        mCurrentFragment.getDisplayView().getLocationOnScreen(location);
        int yOffset = location[1] + 10;
        // The popup is shown only if it is not already showing; later searches reuse the open
        // popup and refresh its adapter.
        if (!mWindow.isShowing()) {
            mWindow.showAtLocation(mSearchLayout, Gravity.NO_GRAVITY, xOffset + 12, yOffset);

        }

    }

    /**
     * Used by onCreate as the first step, before any view is looked up.
     */
    protected abstract int getContentLayoutId();

    /**
     * Runs after the menu, nav and common views are set up, so subclasses can use those fields
     * here.
     */
    protected abstract void initViews();
}
