package com.apps.ips.teachernotes3;

import androidx.appcompat.app.AppCompatActivity;

public class OtherApps extends AppCompatActivity {
}
