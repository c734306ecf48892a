package com.lanlevik.easytrackme;

/**
 * Base of the map screens, which look up their map fragment with getSupportFragmentManager().
 */
public abstract class BaseFragmentActivity extends BaseActivity {
}
