/*
 * Runs a form screen whose first three text fields are kept across launches in activity
 * preferences, passing through the shared Stt.xx object by way of restop and savep. onResume
 * rebuilds the whole screen and draws a new digit captcha, which stores its answer in Stt.xx.capc.
 * A button click calls getData, which copies every field into Stt.xx, compares the typed number
 * with capc and checks four fields with tst (which also needs the checkbox ticked). On success
 * getData encodes the fields into a hex string in Stt.xx.sstr, and onClick finishes with
 * RESULT_OK.
 */
package packname.u2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

public class Appi extends Activity implements View.OnClickListener {
    App api;
    /**
     * Length of allowedChars, set in onResume before any tst call can run.
     */
    int allowedCount;
    EditText mEditA, mEditB, mEditC, mEditD, mEditE;
    EditText mEditF;

    CheckBox tick;
    ImageView picture;

    /**
     * tst accepts only characters found in this string, space included, so any other character (an
     * accented or Cyrillic letter, for example) fails validation.
     */
    String allowedChars = "~!@# $%^&*()_+|`1234567890-=QWERTYUIOP{}ASDFGHJKL:ZXCVBNMqwertyuiop[]asdfghjkl;'zxcvbnm,./";

    Stt appState;
    /**
     * getData sets this to 0 when validation passes, and onClick finishes the activity only then.
     */
    int okFlag = 1;

    @Override
    public void onBackPressed() {
        // Back copies only the first three fields into Stt.xx so that savep persists them, then
        // finishes with RESULT_OK.
        Stt.xx.mAi = mEditA.getText().toString();
        Stt.xx.mBi = mEditB.getText().toString();
        Stt.xx.mCi = mEditC.getText().toString();
        savep();
        Stt.xx.wh = 2;
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        Stt.xx.set1 = 1;

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before setContentView, which runs later in onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Restores the saved values into Stt.xx before the fields below are filled from it, so
        // text from an earlier launch reappears.
        this.restop();

        allowedCount = allowedChars.length();


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The layout is inflated again on each resume, so the last three fields and the captcha
        // start empty and a new captcha is drawn each time.
        setContentView(R.layout.appi);
        mEditA = findViewById(R.id.nik);
        mEditB = findViewById(R.id.country);
        mEditC = findViewById(R.id.city);
        mEditD = findViewById(R.id.yearb);
        mEditE = findViewById(R.id.eme);
        mEditF = findViewById(R.id.capthi);
        findViewById(R.id.solvez).setOnClickListener(this);
        mEditA.setText(Stt.xx.mAi);
        mEditB.setText(Stt.xx.mBi);
        mEditC.setText(Stt.xx.mCi);

        tick = findViewById(R.id.cbir);
        tick.setOnClickListener(this);
        // Starts unticked on each resume, and tst returns false until the user ticks it.
        tick.setChecked(false);
        picture = findViewById(R.id.imageView1);
        // The constructor draws the image and writes the numeric answer to Stt.xx.capc, which
        // getData compares against.
        Captcha cc = new TextCaptcha(300, 100, 4, TextCaptcha.TextOptions.NUMBERS_ONLY);
        picture.setImageBitmap(cc.getImage());

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the current Stt.xx values, not the field text, which reaches Stt.xx only through
        // onBackPressed and getData.
        savep();
    }

    protected void savep() { // Сохраняем сеттинги
        // Each value is stored under the same key that restop reads.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("mAi", Stt.xx.mAi);
        spe.commit();
        spe.putString("mBi", Stt.xx.mBi);
        spe.commit();
        spe.putString("mCi", Stt.xx.mCi);
        spe.commit();

    }

    protected void restop() { // Достаем сеттинги
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        // A null default tells an absent key apart from a stored one, so on first launch the
        // Stt.xx values are kept.
        String A = sp.getString("mAi", null);
        if (A != null)
            Stt.xx.mAi = A;
        String B = sp.getString("mBi", null);
        if (B != null)
            Stt.xx.mBi = B;
        String C = sp.getString("mCi", null);
        if (C != null)
            Stt.xx.mCi = C;

    }

    @Override
    public void onClick(View v) {
        // Ticking the checkbox only toggles it, and any other registered click (the submit view)
        // triggers validation.
        if (v != tick) {
            getData();
            if (okFlag == 0) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    private void getData() {
        Stt.xx.mAi = mEditA.getText().toString();
        Stt.xx.mBi = mEditB.getText().toString();
        Stt.xx.mCi = mEditC.getText().toString();
        Stt.xx.mDi = mEditD.getText().toString();
        Stt.xx.mEi = mEditE.getText().toString();
        Stt.xx.capu = mEditF.getText().toString();
        // An empty captcha entry becomes "0" so that parseInt has a number to read.
        if (Stt.xx.capu.length() == 0)
            Stt.xx.capu = "0";
        // The comparison is numeric, so for a drawn "0428" (capc 428) both "0428" and "428" match;
        // mDi is not passed through tst.
        if (Stt.xx.capc == Integer.parseInt(Stt.xx.capu) && tst(Stt.xx.mAi) && tst(Stt.xx.mBi) && tst(Stt.xx.mCi) && tst(Stt.xx.mEi)) {
            okFlag = 0;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Appi.this);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setMessage(getString(R.string.ert));
            builder.setTitle("Error:");
            builder.create().show();

        }
        if (okFlag == 0) {

            String record = Stt.xx.sstr;
            record += Stt.xx.mAi + Stt.xx.edi;//1
            record += Stt.xx.mBi + Stt.xx.edi;//2
            record += Stt.xx.mCi + Stt.xx.edi;//3
            record += (char) 0x1a;//4
            record += (char) (Stt.xx.cbs + 2);
            record += Stt.xx.edi;
            record += Stt.xx.mDi + Stt.xx.edi;//7
            record += Stt.xx.mEi + Stt.xx.edi;//8
            char[] coded = new char[128];
            int separators = 0;
            char c = 0;
            int sum = 0;
            int last = 0;
            // Each char is inverted within 8 bits and summed, for example 'A' 0x41 becomes 0xBE.
            // Setting i to 128 stops the scan at the tenth 0x01, whose index goes to last; if no
            // tenth 0x01 is reached, last stays 0.
            for (int i = 0; i < 128; i++) {
                c = record.charAt(i);
                if (c == 0x01) separators++;
                coded[i] = (char) ((~c) & 255);
                sum += coded[i];
                if (separators == 10) {
                    last = i;
                    i = 128;
                }
            }


            String encoded = "";

            // The checksum's decimal digits are written right after position last, so a sum of
            // 4321 adds the chars '4','3','2','1'.
            String sumDigits = String.valueOf(sum);
            for (int k = 0; k < sumDigits.length(); ++k) {
                coded[k + last + 1] = sumDigits.charAt(k);
            }
            // меняем местами соседние биты, затем полубайты, и пишем в hex
            for (int i = 0; i < last + 1 + sumDigits.length(); i++) {
                char hi = coded[i];
                // Swaps each pair of adjacent bits, so 0xBE (10111110) becomes 0x7D (01111101);
                // the next line swaps nibbles, giving 0xD7 and the hex "d7".
                hi = (char) (((hi & 0xaa) >> 1) | ((hi & 0x55) << 1));
                hi = (char) (((hi & 0x0f) << 4) | ((hi & 0xf0) >> 4));
                String hex = Integer.toString(hi, 16);
                // Every value fits in 8 bits, so padding makes each char exactly two hex digits,
                // for example 0x5 becomes "05".
                if (hex.length() == 1) {
                    encoded += "0";
                }
                encoded += hex;
            }
            // The encoded record replaces sstr, placed after a fixed address prefix.
            Stt.xx.sstr = "http://registry.example/cgi-bin/register.pl?" + encoded;


        }

    }

    void setinvis() {
        setVisible(false);
    }

    void setvis() {
        setVisible(true);
    }

    /**
     * Returns true only if every character of input is in allowedChars and the checkbox is ticked;
     * an empty string passes whenever the box is ticked, and setting i or j past its bound ends a
     * loop early.
     */
    public boolean tst(String input) {
        boolean b = true;
        int size = input.length();
        boolean newed = true;
        for (int i = 0; i < size; i++) {
            newed = true;
            for (int j = 0; j < allowedCount; j++) {
                if (input.charAt(i) == allowedChars.charAt(j)) {
                    newed = false;
                    j = allowedCount;
                }

            }
            if (newed == true) {
                b = false;
                i = size;
            }

        }
        if (tick.isChecked())
            return b;
        return false;

    }
}
