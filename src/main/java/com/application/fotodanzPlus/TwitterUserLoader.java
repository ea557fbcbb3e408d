/*
 * Loads the signed-in user's display name in the background through twitter4j, then sets up the
 * post form. This includes the user label, a title field that is either locked or editable, the
 * message box with its length limit and counter, and finally showing the layout. A progress dialog
 * covers the load from onPreExecute until onPostExecute.
 */
package com.application.fotodanzPlus;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.method.TextKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import twitter4j.TwitterException;

final class TwitterUserLoader extends AsyncTask {
    final AlbumActivity activity;
    /**
     * Written by the background thread and read in onPostExecute.
     */
    String userName;
    TwitterUserLoader(AlbumActivity activity) {
        super();
        this.userName = null;
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The work result is always null. The name is passed back through the userName field.
        return this.fetchUserName();
    }

    @Override
    protected final void onPostExecute(Object result) {
        ((TextView)this.activity.findViewById(R.id.Twitter_Txt_User)).setText(this.userName);
        EditText titleEdit = (EditText)this.activity.findViewById(R.id.Twitter_Edt_ImgTitle);
        // When the title is locked, it shows shareTitle in grey italics and takes no key input or
        // focus. Otherwise it starts empty and editable.
        if(this.activity.titleLocked.get()) {
            titleEdit.setText(this.activity.shareTitle);
            titleEdit.setTypeface(null, Typeface.ITALIC);
            titleEdit.setTextColor(Color.GRAY);
            titleEdit.setKeyListener(null);
            titleEdit.setFocusable(false);
            titleEdit.setFocusableInTouchMode(false);
            titleEdit.setClickable(false);
        }
        else {
            titleEdit.setText("");
            titleEdit.setTypeface(null, Typeface.NORMAL);
            titleEdit.setTextColor(Color.BLACK);
            titleEdit.setKeyListener(TextKeyListener.getInstance());
            titleEdit.setFocusable(true);
            titleEdit.setFocusableInTouchMode(true);
            titleEdit.setClickable(true);
        }

        this.activity.charsLeftText = (TextView)this.activity.findViewById(R.id.Twitter_Txt_CharsLeft);
        this.activity.smsMessageEdit = (EditText)this.activity.findViewById(R.id.Twitter_Edt_PostMsg);
        // The filter stops input at smsMaxLength characters.
        this.activity.smsMessageEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(this.activity.smsMaxLength)});
        this.activity.smsMessageEdit.setText("");
        // The counter is attached after setText(""), so clearing the box does not trigger it.
        this.activity.smsMessageEdit.addTextChangedListener(this.activity.smsCharCounter);
        // The counter starts at the full length, which matches the empty box.
        this.activity.charsLeftText.setText(String.valueOf(this.activity.smsMaxLength));
        // The form is shown only after every field is set up.
        this.activity.twitterLayout.setVisibility(View.VISIBLE);
        // The dialog is dismissed only if it is showing.
        if(this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }
    }

    @Override
    protected final void onPreExecute() {
        this.activity.progressDialog.setMessage("Loading");
        // The dialog is shown only if it is not already visible, which avoids showing it twice.
        if(!this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.show();
        }
    }

    private Void fetchUserName() {
        try {
            // These are two network calls: one for the screen name and one for the user it names.
            this.userName = this.activity.twitter.showUser(this.activity.twitter.getScreenName()).getName();
        }
        catch(IllegalStateException e) {
            e.printStackTrace();
            // Every failure leaves an empty name rather than null, so setText gets a string.
            this.userName = "";
        }
        catch(TwitterException e) {
            e.printStackTrace();
            this.userName = "";
        }
        catch(RuntimeException e) {
            e.printStackTrace();
            this.userName = "";
        }
        catch(Exception e) {
            e.printStackTrace();
            this.userName = "";
        }

        return null;
    }
}
