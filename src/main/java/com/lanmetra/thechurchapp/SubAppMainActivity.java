package com.lanmetra.thechurchapp;

/** The main screen of a sub-app (an app opened from within another), in its own task entry. */
public class SubAppMainActivity extends MainActivity {
}
