/*
 * Pages through news items of one tag in a ViewSlider backed by a NewsAdapter, with a FlowTask
 * that loads or refreshes the items. onCreate unpacks the launch arguments or the retained state,
 * wires the slider, and decides which onboarding prompt to show. onViewChanged then drives the
 * action bar, statistics, adverts, swipe buttons and speech whenever the visible item changes; a
 * null item ends the list and asks the flow to update. The flags kept in preferences ("later",
 * "tutorial", "account", "swipes") are read in onCreate and onResume and written in
 * onSavePreferences, except "swipes", which notifySwipe writes at once.
 */
package com.solvarex.appygeek;

import android.content.SharedPreferences;
import android.ext.widget.AlertUtils;
import android.ext.widget.ScrollView;
import android.ext.widget.Scrollable;
import android.ext.widget.ViewSlider;
import android.os.Bundle;
import android.view.View;

import com.solvarex.appygeek.accounts.AccountManager;
import com.solvarex.appygeek.adapters.NewsAdapter;
import com.solvarex.appygeek.cms.API;
import com.solvarex.appygeek.cms.Advert;
import com.solvarex.appygeek.cms.Event;
import com.solvarex.appygeek.cms.Item;
import com.solvarex.appygeek.cms.News;
import com.solvarex.appygeek.cms.Tag;
import com.solvarex.appygeek.stats.Stats;
import com.solvarex.appygeek.tasks.FlowTask;
import com.solvarex.appygeek.widget.RatingDialog;
import com.solvarex.appygeek.widget.ScrollHandler;

import java.util.ArrayList;

public class NewsActivity extends BaseActivity implements ViewSlider.OnScrollChangedListener, ViewSlider.OnViewChangeListener, BaseActivity.NewsObserver
{
  /**
   * Static, so it is shared by every instance: it holds the session count at the last bounce,
   * which allows at most one bounce per session; it stays -1 until notifyBounce first runs.
   */
  private static int m_bounce = -1;
  /**
   * Passed unchanged to ScrollHandler on every scroll update.
   */
  private static final int[] VIEW_IDS =
  {
    R.id.img,
    R.id.play,
    R.id.img_progress,
    R.id.download,
    R.id.player,
    R.id.media_view
  };

  private NewsAdapter m_adapter;
  private FlowTask m_flow;
  private Tag m_tag;
  private News m_news;
  private int m_index;
  private boolean m_refresh;
  private boolean m_restore;
  /**
   * -1 means not yet loaded. shouldShowSwipeButtons reads it lazily because onCreate calls that
   * method before the preference read further down.
   */
  private int m_swipes = -1;
  /**
   * Epoch milliseconds before which the notifications prompt is not offered; Long.MAX_VALUE
   * disables the prompt for good.
   */
  private long m_later;
  private boolean m_tutorial, m_account;
  /**
   * Id of the last news item reported to Stats, used to skip duplicate reports; onPause resets it
   * to -1.
   */
  private int m_newsId = -1;

  /**
   * Created on the first scroll callback.
   */
  private ScrollHandler SCROLL_HANDLER = null;

  @SuppressWarnings("unchecked")
  @Override
  protected void onCreate(Bundle state, Object[] args)
  {
    // Argument layout: tag, start index, item list (may be null), and an optional current id that
    // defaults to 0.
    m_tag   = (Tag         )args[0];
    m_index = (Integer     )args[1];
    ArrayList<Item> items = (ArrayList<Item>)args[2];
    int currentId = (args.length > 3) ? (Integer)args[3] : 0;

    // On recreation the items come from onRetainInstanceState rather than from the arguments, and
    // the count and position come from the saved bundle.
    if (state != null)
    {
      items         = (ArrayList<Item>)getRetainedInstanceState();
      m_tag.count   = state.getInt("count");
      currentId     = state.getInt("currentId");
    }
    else if (m_tag.count == -1 && items != null)
    {
      // A null entry marks the end of the list, and count excludes it. Example: 5 items become 6
      // entries, so count = 5. An existing null is not added twice.
      if (!items.contains(null))
      {
        items.add(null);
      }
      m_tag.count = items.size() - 1;
    }

    if (isNightMode())
    {
      //Enable night mode
      setTheme(R.style.Theme_Black_Toolbar);
    }

    //Setup navigation drawer
    setupNavigationDrawer(m_tag);

    setContentView(R.layout.news);

    setActionBarCounterVisibility(isTablet());

    setActionBarButton(R.id.speak, R.string.options_speak, R.drawable.ic_btn_speak_play);
    setActionBarButton(R.id.save , R.string.options_save , R.drawable.ic_btn_save);
    setActionBarButton(R.id.tags , R.string.options_tags , R.drawable.ic_btn_tags);
    
    Event event = API.getEvent(m_tag);
    if (event != null && event.headerUrl != null)
    {
      setActionBarHeader(event.headerUrl, event.headerInverseUrl);
    }
    else
    {
      setActionBarTitle(m_tag.name, m_tag.getSubtitle(this, -m_index));
    }
    
    setActionButton(R.id.share);
    setActionButtonVisibility(R.id.share, true);

    ArrayList<Item> _items = null;
    // The full list is copied for the FlowTask and the original is emptied before it reaches the
    // adapter. A null list leaves both null.
    if (items != null)
    {
      _items = new ArrayList<Item>();
      _items.addAll(items);
      items.clear();
    }

    m_adapter = new NewsAdapter(this, m_tag, m_index, items);

    ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
    slider.setAdapter(m_adapter, 0);
    slider.setOnViewChangeListener(this);
    slider.setOnVisibilityChangeListener(m_adapter);
    slider.setOnScrollChangedListener(this);

    //Setup swipe-back
    setupSwipeBack();

    //Setup bottom navigation
    switch (m_tag.id)
    {
      case -1014: setupBottomNavigation(1); break;
      case -1015: setupBottomNavigation(2); break;
      default   : setupBottomNavigation(0);
    }
    
    if (shouldShowSwipeButtons())
    {
      // Added hidden; onViewChanged shows them according to the current position.
      setActionButton(R.id.left);
      setActionButtonVisibility(R.id.left, false);
      setActionButton(R.id.right);
      setActionButtonVisibility(R.id.right, false);
    }
    
    //Setup flow task
    m_flow = new FlowTask(this, m_tag, m_index, m_adapter, _items, currentId);

    //Check for empty adapter
    if (items == null)
    {
      m_flow.execute();
    }
    
    //Check if we should update news
    if (state == null && getCallingActivity() == null && items != null)
    {
      m_refresh = true;
    }

    SharedPreferences prefs = getPreferences();
    m_later       = prefs.getLong   ("later"    , 0);
    m_tutorial    = prefs.getBoolean("tutorial" , false);
    m_account     = prefs.getBoolean("account"  , false);
    m_swipes      = prefs.getInt    ("swipes"   , 0);

    //Show notification tutorial
    boolean tutorial = false;
    if (!tutorial && getSessionCount() >= 2 && shouldShowNotificationsTutorial())
    {
      showNotificationsTutorial(); tutorial = true;
    }

    //Show app tutorial
    if (!tutorial && !m_tutorial && getSessionCount() >= 3)
    {
      startActivity(TutorialActivity.class, 5); tutorial = true; m_tutorial = true;
    }

    //Show account tutorial
    if (!tutorial && getSessionCount() >= 10 && shouldShowAccountTutorial())
    {
      showAccountTutorial(); tutorial = true;
    }

    //Show rating dialog
    if (!tutorial && RatingDialog.shouldShow(this))
    {
      RatingDialog.show(this);
    }
    
    // Paired with unregisterNewsObserver in onDestroy.
    registerNewsObserver(this);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    if (m_flow != null && m_refresh)
    {
      // m_refresh is consumed, so the update runs on one onStart only.
      m_flow.update(false); m_refresh = false;
    }
  }

  @Override
  protected void onResume(boolean restart)
  {
    super.onResume(restart);

    if (m_flow != null)
    {
      m_flow.touch(true);
    }

    if (m_news != null)
    {
      Stats_onOpenNews(m_news, m_tag);
    }

    SharedPreferences prefs = getPreferences();
    // The later deadline wins, and the booleans only ever turn on, so state still in memory is not
    // lost to older stored values. Swipes are simply reloaded because notifySwipe persists them
    // immediately.
    m_later      = Math.max(prefs.getLong   ("later"   , 0), m_later);
    m_tutorial  |= prefs.getBoolean("tutorial", false);
    m_account   |= prefs.getBoolean("account" , false);
    m_swipes     = prefs.getInt    ("swipes"  , 0);
  }

  @Override
  protected void onStop()
  {
    if (m_flow != null)
    {
      // onDestroy destroys the flow and sets it to null; the null checks in other callbacks then
      // skip it.
      m_flow.recycle();
    }

    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    unregisterNewsObserver(this);

    //Reset NDEF Push Message
    setNdefPushMessage(null);

    if (m_flow != null)
    {
      m_flow.destroy(); m_flow = null;
    }

    super.onDestroy();
  }
  
  private boolean shouldShowNotificationsTutorial()
  {
    Tag tag = getFakeFavorite(-1003);
    // When notifications are already on for the -1003 favorite, the prompt is disabled
    // permanently.
    if (hasNotifications(tag))
    {
      m_later = Long.MAX_VALUE;
    }

    // Due once the current time passes m_later; the default of 0 makes it due as soon as the
    // session count allows.
    return (m_later < System.currentTimeMillis());
  }

  private void showNotificationsTutorial()
  {
    // Any "@s" in the message text is replaced by the OK button label.
    showDialog(AlertUtils.createDialog(this, null, getString(R.string.tuto_notifs, getAppName()).replace("@s", getString(android.R.string.ok)), getString(android.R.string.ok), getString(android.R.string.cancel), getString(R.string.never_again), false, new AlertUtils.AlertListener()
    {
      @Override
      public void onOk()
      {
        Tag tag = getFakeFavorite(-1003); setNotifications(tag, true); Stats.onActivateNotification(tag); Stats.onOpenDialog("notifications", "OK");
        m_later = Long.MAX_VALUE;
      }
      @Override
      public void onCancel()
      {
        Stats.onOpenDialog("notifications", isChecked() ? "Never again" : "Cancel");
        // Cancel without the checkbox defers by 30 days: 30*24*60*60*1000 = 2,592,000,000 ms. The
        // long suffix matters because this exceeds the int maximum of 2,147,483,647.
        m_later = isChecked() ? Long.MAX_VALUE : System.currentTimeMillis() + 30 * 24 * 60 * 60 * 1000l;
      }
    }), "notifications");
  }

  private boolean shouldShowAccountTutorial()
  {
    // Shown only if it was never answered and no account is connected; both buttons set m_account,
    // so the prompt is answered once.
    return !m_account && !AccountManager.isConnected(this);
  }

  private void showAccountTutorial()
  {
    showDialog(AlertUtils.createDialog(this, null, getString(R.string.tuto_account), getString(android.R.string.ok), getString(android.R.string.cancel), new AlertUtils.AlertListener()
    {
      @Override
      public void onOk()
      {
        startActivity(AccountActivity.class); Stats.onOpenDialog("registration", "OK"); m_account = true;
      }
      @Override
      public void onCancel()
      {
        Stats.onOpenDialog("registration", "Cancel"); m_account = true;
      }
    }), "registration");
  }
  
  public boolean shouldShowSwipeButtons()
  {
    boolean show = false;
    if (isBlinkfeed())
    {
      if (m_swipes == -1)
      {
        m_swipes = getPreferences().getInt("swipes", 0);
      }
      if (m_swipes < 10)
      {
        show = true;
      }
    }
    return show;
  }
  
  public void notifySwipe()
  {
    m_swipes++;
    // Persisted immediately with apply, unlike the other flags written in onSavePreferences.
    getPreferences().edit().putInt("swipes", m_swipes).apply();
  }
  
  public boolean shouldBounce()
  {
    // Bounce only while swipe buttons still show, and once per session count.
    return shouldShowSwipeButtons() && m_bounce != getSessionCount();
  }
  
  public void notifyBounce()
  {
    m_bounce = getSessionCount();
  }

  @Override
  public void onViewChanged(int index)
  {
    // An index of -1 means there is no current view.
    if (index != -1)
    {
      m_news = (News)m_adapter.getItem(index);
    }
    else
    {
      m_news = null;
    }

    // With an empty adapter the action bar is forced fully opaque.
    if (m_adapter.getCount() == 0)
    {
      setActionBarAlpha(1);
    }
    setActionBarVisibility(true);

    if (m_news != null)
    {
      if (m_news.section != null)
      {
        setActionBarTitle(m_tag.name, m_news.section.name);
      }
      // The counter is one-based: index 0 shows 1 of count.
      setActionBarCounter(index + 1, m_tag.count);
      setActionBarButtonVisibility(R.id.speak, true);
      setActionBarButton          (R.id.save, R.string.options_save , isSavedNews(m_news) ? R.drawable.ic_btn_saved : R.drawable.ic_btn_save);
      setActionBarButtonVisibility(R.id.save, m_news.isSaveable(m_tag));
      setActionBarButtonVisibility(R.id.tags, m_news.isTaggable(m_tag));
      setActionButtonVisibility   (R.id.share, m_news.isShareable(m_tag));
      
      readNews(m_news, m_tag);
      // While paused, the report waits for onResume; Stats_onOpenNews drops repeats of the same
      // id.
      if (!isPaused())
      {
        Stats_onOpenNews(m_news, m_tag);
      }

      //Setup NDEF Push Message
      setNdefPushMessage(getUri(m_tag, m_news));
      
      //Check for advert
      ArrayList<Tag> tags = new ArrayList<Tag>(m_news.tags);
      // Adverts are targeted with the current tag first, followed by the item's own tags.
      tags.add(0, m_tag);
      setupAdvert(R.id.banner, API.filterAdverts(this, m_news.adverts, "Bottom"), tags, false);
      
      ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
      
      ArrayList<Advert> adverts = API.filterAdverts(this, m_news.adverts, "HTMLInjection");
      setupAffiliation(slider.getCurrentView(), R.id.affiliation, adverts, m_news);
      
      if (shouldShowSwipeButtons())
      {
        // A user drag counts a swipe, then visibility is checked again. Example: m_swipes 9
        // becomes 10 after a drag, visible turns false, and both buttons hide.
        if (slider.isUserDrag())
        {
          notifySwipe();
        }
        boolean visible = shouldShowSwipeButtons();
        setActionButtonVisibility(R.id.left , index > 0                        && visible);
        setActionButtonVisibility(R.id.right, index < slider.getViewCount() - 1 && visible);
      }

      //Restore scroll position
      if (getState() != null && !m_restore)
      {
        ScrollView scroller = (ScrollView)slider.getCurrentView().findViewById(R.id.scroller);
        scroller.onRestoreInstanceState(getState());

        m_restore = true;
      }
    }
    else
    {
      //Reset actionBar
      setActionBarCounter(0, 0);
      setActionBarButtonVisibility(R.id.speak, false);
      setActionBarButtonVisibility(R.id.save, false);
      setActionBarButtonVisibility(R.id.tags, false);
      setActionButtonVisibility(R.id.share, false);

      //Update the flow
      if (m_flow != null && index != -1)
      {
        m_flow.update(true);
      }

      //Reset NDEF Push Message
      setNdefPushMessage(null);

      //Remove advert placeHolder
      setupAdvert(R.id.banner, null, null, false);
    }

    //Update comments
    if (m_tag.id != -1002)
    {
      m_adapter.updateComments();
    }

    //Keep speaking the current news
    if (isSpeaking())
    {
      startSpeak(m_news, m_tag);
    }
    
    setBottomBarVisibility(true);
  }
  
  private void Stats_onOpenNews(News news, Tag tag)
  {
    // Repeated reports for the same id are skipped until onPause clears m_newsId.
    if (news.id != m_newsId)
    {
      Stats.onOpenNews(news, tag);
      m_newsId = news.id;
    }
  }
  
  @Override
  protected void onPause()
  {
    m_newsId = -1;
    super.onPause();
  }
  
  @Override
  public void onScrollChanged(int index, float offset)
  {
    // A negative offset is moved onto the previous page. Example: index 3, offset -0.25 becomes
    // index 2, offset 0.75.
    if (index > 0 && offset < 0)
    {
      index--; offset = 1 - (-offset);
    }
    if (SCROLL_HANDLER == null)
    {
      SCROLL_HANDLER = new ScrollHandler(this);
    }
    
    ViewSlider slider = (ViewSlider)findViewById(R.id.slider);

    if (index >= 0 && index < slider.getViewCount())
    {
      View view1 = slider.getViewAt(index);
      if (view1 != null)
      {
        Scrollable scroller1 = (Scrollable)view1.findViewById(R.id.scroller);
        int scrollY1 = (scroller1 != null) ? scroller1.getScrollOffset() : 0;
        
        View image1 = view1.findViewById(R.id.image);
        // A header image takes part in the parallax only while it is visible.
        boolean parallax1 = (image1 != null && image1.getVisibility() == View.VISIBLE);
        
        // Between two pages, both scrollers and images go to the handler; otherwise only the
        // current page goes, with offset 0. If the next view is null, nothing is sent.
        if (!(offset <= 0) && index + 1 < slider.getViewCount())
        {
          View view2 = slider.getViewAt(index + 1);
          if (view2 != null)
          {
            Scrollable scroller2 = (Scrollable)view2.findViewById(R.id.scroller);
            int scrollY2 = (scroller2 != null) ? scroller2.getScrollOffset() : 0;
            
            View image2 = view2.findViewById(R.id.image);
            boolean parallax2 = (image2 != null && image2.getVisibility() == View.VISIBLE);
            
            SCROLL_HANDLER.onScrollChanged(scroller1, scrollY1, parallax1 ? image1 : null, scroller2, scrollY2, parallax2 ? image2 : null, VIEW_IDS, offset);
          }
        }
        else
        {
          SCROLL_HANDLER.onScrollChanged(scroller1, scrollY1, parallax1 ? image1 : null, null, 0, null, VIEW_IDS, 0);
        }
      }
    }
  }
  
  @Override
  protected void onFontSizeChanged()
  {
    notifyDataSetChanged();
  }
  
  private void notifyDataSetChanged()
  {
    m_adapter.notifyDataSetChanged();
  }

  @Override
  public boolean onNavigateUp()
  {
    navigateUp(false); return true;
  }

  private void navigateUp(boolean back)
  {
    // back is true for the Back key and false for Up. An open drawer consumes Back; Up, or Back
    // from a notification or widget source, goes to FlowActivity unless the tag is -1025; every
    // other case calls finish().
    if (back && isNavigationDrawerOpened())
    {
      closeNavigationDrawer();
    }
    else if ((!back || shouldForceNavigateUp()) && !shouldForceBack())
    {
      navigateUpTo(FlowActivity.class, m_tag);
    }
    else
    {
      finish();
    }
  }

  private boolean shouldForceBack()
  {
    return (m_tag.id == -1025);
  }

  private boolean shouldForceNavigateUp()
  {
    return (getSource() != null && getSource().endsWith("notification")) || "widget".equals(getSource());
  }

  @Override
  protected boolean onClick(int id)
  {
    boolean handled = true;

    switch (id)
    {
      case R.id.filter:
      {
        if (m_news != null) toggleProvider(m_news, new Runnable()
        {
          // The provider toggle is given a callback that does nothing.
          @Override public void run() {}
        }); break;
      }
      case R.id.rate:
      {
        if (m_news != null) showMoods(m_news); break;
      }
      case R.id.save:
      {
        if (m_news != null) toggleSavedNews(m_news, new Runnable()
        {
          // The list is redrawn once the saved state has been toggled.
          @Override public void run() { notifyDataSetChanged(); }
        }); break;
      }
      case R.id.share:
      {
        if (m_news != null) startActivity(ShareActivity.class, m_news); break;
      }
      case R.id.tags:
      {
        if (m_news != null) startActivity(CloudActivity.class, m_news); break;
      }
      case R.id.left:
      case R.id.right:
      {
        ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
        // Moves one view left or right from the current index.
        slider.setCurrentView(slider.getCurrentViewIndex() + (id == R.id.left ? -1 : 1), true);
        break;
      }
      case R.id.image:
      {
        if (m_news != null) startActivity(GalleryActivity.class, new Object[]{m_news, m_tag, 0}); break;
      }
      case R.id.speak:
      {
        if (m_news != null)
        {
          if (!isSpeaking())
          {
            startSpeak(m_news, m_tag);
          }
          else
          {
            stopSpeak();
          }
        }
        break;
      }
      case R.id.reply:
      case R.id.comment:
      {
        if (m_news != null) m_adapter.showComments(m_news); break;
      }
      case R.id.provider:
      {
        if (m_news != null)
        {
          Tag tag = m_news.getProviderTag();
          if (tag != null)
          {
            startActivity(FlowActivity.class, tag);
          }
        }
        break;
      }
      case R.id.more:
      {
        if (m_news != null)
        {
          Stats.onOpenLink(m_news);
          openBrowser(m_news.link);
        }
        break;
      }
      default:
      {
        handled = false; break;
      }
    }

    return handled;
  }

  @Override
  public void onBackPressed()
  {
    navigateUp(true);
  }

  @Override
  public void onSearchPressed()
  {
    startActivity(SearchActivity.class);
  }

  @Override
  public void onNewsSaved(News news)
  {
    if (m_tag.id == -1002)
    {
      m_tag.count++;
      m_adapter.add(news);
    }
  }

  @Override
  public void onNewsDeleted(News news)
  {
    if (m_tag.id == -1002)
    {
      m_tag.count--;
      m_adapter.remove(news);
    }
  }
  
  @Override
  public void onNewsUpdated(News news)
  {
    if (news.equals(m_news))
    {
      News.updateNews(m_news, news);
    }
  }

  @Override
  protected Object onRetainInstanceState()
  {
    // Items are kept across recreation only when the flow has any. Otherwise onCreate receives
    // null and runs the flow again.
    return (m_flow != null && m_flow.getCount() > 0) ? m_flow.getItems() : null;
  }
  
  @Override
  protected void onSaveInstanceState(Bundle state)
  {
    //Store count & position
    state.putInt("count", m_tag.count);
    // 0 when no item is shown, which matches the default currentId in onCreate.
    state.putInt("currentId", m_news != null ? m_news.id : 0);
    
    ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
    // The scroll state is saved only when views exist; onViewChanged restores it.
    if (slider.getViewCount() > 0)
    {
      //Store scroll position
      ScrollView scroller = (ScrollView)slider.getCurrentView().findViewById(R.id.scroller);
      if (scroller != null)
      {
        scroller.onSaveInstanceState(state);
      }
    }
    
    super.onSaveInstanceState(state);
  }

  @Override
  protected void onSavePreferences(SharedPreferences.Editor editor)
  {
    // Swipes are not written here because notifySwipe already saved them.
    editor.putLong   ("later"   , m_later);
    editor.putBoolean("tutorial", m_tutorial);
    editor.putBoolean("account" , m_account);

    super.onSavePreferences(editor);
  }
}
