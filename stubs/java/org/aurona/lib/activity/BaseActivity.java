// Stand-in for the aurona library's BaseActivity: the app's screens only need an AppCompatActivity.
package org.aurona.lib.activity;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
