package com.wellaren.activity;

import android.support.v7.app.AppCompatActivity;

public class ExoMediaPlayerActivity extends AppCompatActivity {
}
