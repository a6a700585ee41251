/*
 * Empty AppCompatActivity subclass that adds no behaviour of its own.
 */
package com.tornedex.activity;

import android.support.v7.app.AppCompatActivity;

public class DalteNixActivityCompat extends AppCompatActivity {

}
