// Stand-in for the Google Play services share builder (PlusShare.Builder), which is not served by
// any public registry: builds the ACTION_SEND intent for the Google+ app from what it is given.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private CharSequence text;
        private Uri url;

        public Builder(Activity activity) {
            intent.setPackage("com.google.android.apps.plus");
        }

        /** The MIME type. */
        public Builder setType(String type) {
            intent.setType(type);
            return this;
        }

        /** The text of the post. */
        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        /** The link shared with the post. */
        public Builder setContentUrl(Uri url) {
            this.url = url;
            return this;
        }

        /** The share intent. */
        public Intent getIntent() {
            String body = text == null ? "" : text.toString();
            if (url != null) {
                body = body.isEmpty() ? url.toString() : body + " " + url;
            }
            intent.putExtra(Intent.EXTRA_TEXT, body);
            return intent;
        }
    }
}
