/*
 * Edits the baby's name and birthday. onCreate fills the fields from the caller's name and
 * timestamp extras, and onOkClick saves both to the shared preferences, returns them as the result
 * and finishes.
 */
package com.bralalin.babycamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.weeye.data.UserAccount;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AddNameAndBirthday extends Activity {

    EditText nameEditText;
    DatePicker birthdayPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_name_and_birthday);
        nameEditText = findViewById(R.id.name_et);
        birthdayPicker = findViewById(R.id.birthday_picker);
        // A missing name extra leaves the field empty.
        nameEditText.setText(getIntent().getStringExtra("name"));
        long timestamp = getIntent().getLongExtra("timestamp", 0);
        // 0 means no birthday yet: the picker stays on today.
        if (timestamp != 0) {
            Calendar birthday = Calendar.getInstance();
            birthday.setTimeInMillis(timestamp);
            birthdayPicker.updateDate(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        }
    }

    public void onOkClick(View v) {
        String name = nameEditText.getText().toString().trim();
        // Midnight local time of the picked day. Months are zero-based in both DatePicker and
        // GregorianCalendar, so 2025, 1, 10 gives 10 Feb 2025.
        long timestamp = new GregorianCalendar(birthdayPicker.getYear(), birthdayPicker.getMonth(), birthdayPicker.getDayOfMonth()).getTimeInMillis();
        // apply writes in the background, and the same values also travel back in the result
        // intent.
        UserAccount.getSharedPreferences().edit().putString("name", name).putLong("timestamp", timestamp).apply();
        Intent data = new Intent();
        data.putExtra("name", name);
        data.putExtra("timestamp", timestamp);
        // Leaving with back never reaches this, so the preferences stay untouched and no data
        // comes back.
        setResult(RESULT_OK, data);
        finish();
    }
}
