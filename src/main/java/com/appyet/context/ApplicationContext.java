package com.appyet.context;

import android.app.Application;
import android.content.SharedPreferences;

import com.appyet.data.Module;
import com.appyet.manager.ForumManager;
import com.appyet.view.BottomBar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.lemon.craft.nano.R;

import model.Conversation;
import model.ForumData;
import model.ForumListItem;

/**
 * The app: starts Fresco and holds what the screens share. Settings are read from the preferences
 * "settings" when set there, else from the defaults in res/values/settings.xml.
 */
public class ApplicationContext extends Application {
    public ForumManager forumManager;
    public ForumState forumState = new ForumState();
    public ThemeManager themeManager = new ThemeManager();
    public ModuleManager moduleManager = new ModuleManager();
    public AccountStore accountStore = new AccountStore();
    public UiSettings uiSettings = new UiSettings();
    public ViewTracker viewTracker = new ViewTracker();
    /** Set by MainActivity when it shows its bottom bar. */
    public BottomBar bottomBar;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        forumManager = new ForumManager(this);
    }

    public SharedPreferences getSettings() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }

    public String getSetting(String key, int defaultResId) {
        return getSettings().getString(key, getString(defaultResId));
    }

    /** The item and conversation last opened. */
    public class ForumState {
        public ForumListItem currentItem;
        public Conversation currentConversation;
    }

    /** The theme's colours, as colour strings. */
    public class ThemeConfig {
        public String ActionBarBgColor = getSetting("action_bar_color", R.string.action_bar_color);
        public String FloatActionButtonBgColor = getSetting("fab_color", R.string.fab_color);
    }

    public class ThemeManager {
        public boolean isDarkTheme() {
            return getSettings().getBoolean("dark_theme", getResources().getBoolean(R.bool.dark_theme));
        }

        public ThemeConfig getThemeConfig() {
            return new ThemeConfig();
        }
    }

    public class ModuleManager {
        /** The forum module; its address is the setting "forum_url". */
        public Module getModule(long id) {
            return new Module(id, getSetting("forum_url", R.string.forum_url));
        }
    }

    /** The account that sign-in saves, one for each forum address. */
    public class AccountStore {
        public String getUserName(ForumData forumData) {
            return getSettings().getString("user_" + forumData.url, null);
        }

        public String getPassword(ForumData forumData) {
            return getSettings().getString("password_" + forumData.url, null);
        }

        public void save(ForumData forumData, String userName, String password) {
            getSettings().edit().putString("user_" + forumData.url, userName).putString("password_" + forumData.url, password).apply();
        }
    }

    public class UiSettings {
        /** 1: search from the menu item; 2: also from the search text in the app bar. */
        public int getSearchMode() {
            return getSettings().getInt("search_mode", getResources().getInteger(R.integer.search_mode));
        }
    }

    /** The screen in view. */
    public class ViewTracker {
        public Constants.ScreenType currentView;

        public void setCurrentView(Constants.ScreenType screenType) {
            currentView = screenType;
        }
    }
}
