package com.apps.ips.teachernotes3;

import androidx.appcompat.app.AppCompatActivity;

public class EditStudent extends AppCompatActivity {
}
