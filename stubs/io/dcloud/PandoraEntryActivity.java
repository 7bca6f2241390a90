package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's activity, which hosts the JS pages and the modules.
 */
public class PandoraEntryActivity extends Activity {
}
