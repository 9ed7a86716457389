package com.wellaren.activity.forum;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.media.berita.papua.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.core.ErrorLogger;
import com.wellaren.entity.forum.ForumModule;
import com.wellaren.util.BaseAsyncTask;

/**
 * Signs in to the forum module in the "ARG_MODULE_ID" extra. With a session it saves the name and password
 * for the module and finishes with RESULT_OK; otherwise it shows a failure toast and stays.
 */
public class ForumSignInActivity extends AppCompatActivity {
    private ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.settings.theme.ActionBarBgColor)));
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SignInTask(((EditText) findViewById(R.id.user_name)).getText().toString(),
                        ((EditText) findViewById(R.id.password)).getText().toString()).execute();
            }
        });
    }

    private final class SignInTask extends BaseAsyncTask {
        private final String userName;
        private final String password;

        SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        protected final Object doInBackground() {
            try {
                ForumModule forumModule = appContext.forumSessionStore.getForumModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
                appContext.forumSessionStore.signIn(userName, password);
                if (appContext.forumSessionStore.hasSession()) {
                    appContext.credentialStore.setUserName(forumModule, userName);
                    appContext.credentialStore.setPassword(forumModule, password);
                    return true;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return false;
        }

        @Override
        protected final void onPostExecute(Object signedIn) {
            if ((Boolean) signedIn) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
