/*
 * Edits one notification catch rule: the source app, keywords, stopwords, sound profile, history
 * size and active hours. The rule is loaded from the "id_catch" extra, where 0 means a new rule.
 * Spinner and checkbox listeners write the user's choices straight into notificationCatch.
 * commitData, run from every onPause, writes that object to the "catches" table: it inserts the
 * row while the id is 0 and updates it afterwards. onResume rebuilds the sound profile list and
 * calls UpdateViews, which selects the widgets that match the stored rule.
 */
package antx.tools.catchnotification;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CatchesActivity extends AppCompatActivity {

    /**
     * Position 0 is a "new profile" placeholder with id 0, position 1 a "none" entry with id -1,
     * and the rest are copies of the main activity's profiles. spinnerAdapter wraps this same list
     * object, so it is refilled in place rather than replaced.
     */
    private ArrayList<SoundProfile> soundProfilesList;
    private ProfileAdapter spinnerAdapter;
    private Spinner spProfiles;
    private TextView tvKWTitle;
    private TextView tvKeywordsHint;
    private TextView tvSWTitle;
    private TextView tvStopwordsHint;
    private Spinner spApps;
    private AppAdapter appAdapter;
    private EditText edKeywords;
    private EditText edStopwords;
    private Button btnDelete;
    private CheckBox cbKeepHistory;
    private Spinner spSizeHistory;
    private Button btnHistory;
    private TextView tvActivePeriod;
    private Spinner spActiveFrom;
    private Spinner spActiveTo;
    /**
     * Taken from the application object and possibly null, in which case only the two fixed
     * profile entries are listed.
     */
    private MainActivity mainActivity;
    private DbConn dbConn;
    /**
     * The rule being edited. Widget listeners write into it and commitData persists it; its id
     * stays 0 until the first insert.
     */
    private NotificationCatch notificationCatch;
    /**
     * Checked before a discard dialog is shown, so that no dialog is built while the activity is
     * finishing.
     */
    private final WeakReference<CatchesActivity> catchActivityWeakReference = new WeakReference<CatchesActivity>(this);
    /**
     * Matched in onActivityResult to pick up the profile chosen in ProfilesActivity.
     */
    public static final int PROFILEACTIVITY_REQUEST = 12000;
    /**
     * Index-aligned with the historyitem_array entries shown in spSizeHistory: spinner position i
     * stores HISTORYSIZE_ARRAY[i], so position 2 stores 50.
     */
    private static final int [] HISTORYSIZE_ARRAY = { 10, 30, 50, 100, 200, 500 };
    /**
     * Index equals hour, aligned with the hours_in_day entries used by both hour spinners.
     */
    private static final int [] HOURS_ARRAY = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catches);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.CatchActivity_title));
        mainActivity = ((MyApplication)getApplication()).mainActivity;
        // A missing extra gives id 0, which the rest of the class treats as a rule not yet stored.
        notificationCatch = new NotificationCatch(getIntent().getIntExtra("id_catch", 0));
        dbConn = new DbConn(this);
        spProfiles = findViewById(R.id.spProfiles);
        soundProfilesList = new ArrayList<>();
        // The list is filled before the adapter is created because the adapter keeps a reference
        // to this same list.
        LoadSoundProfilesList();
        spinnerAdapter = new ProfileAdapter(this, soundProfilesList);
        spProfiles.setAdapter(spinnerAdapter);
        spProfiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the placeholder, so picking it opens ProfilesActivity with the app
                // name as a suggested name. The result arrives in onActivityResult; meanwhile the
                // lines below still copy the placeholder, leaving the profile id at 0.
                if(i==0) {
                    Intent intent = new Intent(CatchesActivity.this, ProfilesActivity.class);
                    intent.putExtra("newname", notificationCatch.app.appName);
                    startActivityForResult(intent, PROFILEACTIVITY_REQUEST);
                }
                // The fields are copied one by one into the rule's own profile object instead of
                // storing the list entry itself.
                notificationCatch.soundProfile.setId(soundProfilesList.get(i).getId());
                notificationCatch.soundProfile.name = soundProfilesList.get(i).name;
                notificationCatch.soundProfile.type = soundProfilesList.get(i).type;
                notificationCatch.soundProfile.vibration = soundProfilesList.get(i).vibration;
                notificationCatch.soundProfile.melody = soundProfilesList.get(i).melody;
                notificationCatch.soundProfile.melodyUri = soundProfilesList.get(i).melodyUri;
                notificationCatch.soundProfile.volumeLevel = soundProfilesList.get(i).volumeLevel;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        tvKWTitle = findViewById(R.id.tvKWTitle);
        tvKeywordsHint = findViewById(R.id.tvKeywordsHint);
        // Tapping the title toggles the hint between VISIBLE and GONE.
        tvKWTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tvKeywordsHint.getVisibility()!=View.VISIBLE)
                    tvKeywordsHint.setVisibility(View.VISIBLE);
                else
                    tvKeywordsHint.setVisibility(View.GONE);
            }
        });
        tvSWTitle = findViewById(R.id.tvSWTitle);
        // The keyword title is not set here because its text depends on the selected app and is
        // set in the app spinner listener.
        setTextWithMore(tvSWTitle, getResources().getString(R.string.CatchActivity_stopwordstitle));
        tvStopwordsHint = findViewById(R.id.tvStopwordsHint);
        tvSWTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tvStopwordsHint.getVisibility()!=View.VISIBLE)
                    tvStopwordsHint.setVisibility(View.VISIBLE);
                else
                    tvStopwordsHint.setVisibility(View.GONE);
            }
        });
        spApps = findViewById(R.id.spApps);
        appAdapter = new AppAdapter(this, R.layout.adapter_app, ((MyApplication)getApplication()).appList, getResources());
        spApps.setAdapter(appAdapter);
        spApps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter shows this same application-level list, so position i maps directly
                // to an app. An entry with an empty package name means no app, and commitData then
                // saves only if keywords are given, so the title switches to its "required"
                // wording.
                notificationCatch.app.packageName = ((MyApplication)getApplication()).appList.get(i).packageName;
                notificationCatch.app.appName = ((MyApplication)getApplication()).appList.get(i).appName;
                if(notificationCatch.app.packageName.isEmpty())
                    setTextWithMore(tvKWTitle, getResources().getString(R.string.CatchActivity_keywordstitleReq));
                else
                    setTextWithMore(tvKWTitle, getResources().getString(R.string.CatchActivity_keywordstitle));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        edKeywords = findViewById(R.id.edKeywords);
        edKeywords.setText(notificationCatch.keywords);
        edStopwords = findViewById(R.id.edStopwords);
        edStopwords.setText(notificationCatch.stopwords);
        btnDelete = findViewById(R.id.btnCatchDelete);
        // Deleting only makes sense for a rule that already has a row.
        if(notificationCatch.getId()>0)
            btnDelete.setVisibility(View.VISIBLE);
        else
            btnDelete.setVisibility(View.GONE);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id stays positive after the delete, so the commitData run by onPause on
                // finish issues an update that matches no row rather than inserting the rule
                // again.
                deleteCatch();
                finish();
            }
        });
        cbKeepHistory = findViewById(R.id.cbKeepHistory);
        spSizeHistory = findViewById(R.id.spSizeHistory);
        // btnHistory is assigned further down. This works because the listener runs only when the
        // box changes, either from UpdateViews in onResume or from the user, and both happen after
        // onCreate.
        cbKeepHistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                spSizeHistory.setEnabled(checked);
                btnHistory.setEnabled(checked);
            }
        });
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.historyitem_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSizeHistory.setAdapter(adapter);
        spSizeHistory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Turns the spinner position into a history size, e.g. position 0 gives 10.
                notificationCatch.sizeHistory = HISTORYSIZE_ARRAY[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        btnHistory = findViewById(R.id.btnHistory);
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CatchesActivity.this, HistoryActivity.class);
                // The history screen is keyed by the rule id. The button stays disabled unless
                // history keeping is checked.
                intent.putExtra("id_catch", notificationCatch.getId());
                startActivity(intent);
            }
        });
        tvActivePeriod = findViewById(R.id.tvActivePeriod);
        // A single adapter serves both hour spinners, since both pick from the same 24 hours.
        ArrayAdapter<CharSequence> adapterPeriod = ArrayAdapter.createFromResource(this,
                R.array.hours_in_day, android.R.layout.simple_spinner_item);
        adapterPeriod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spActiveFrom = findViewById(R.id.spActiveFrom);
        spActiveFrom.setAdapter(adapterPeriod);
        spActiveFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The period label is recomputed on each change, so it always reflects both ends.
                notificationCatch.activeFrom = HOURS_ARRAY[i];
                UpdateActivePeriodView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        spActiveTo = findViewById(R.id.spActiveTo);
        spActiveTo.setAdapter(adapterPeriod);
        spActiveTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                notificationCatch.activeTo = HOURS_ARRAY[i];
                UpdateActivePeriodView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This replaces the edited catch. Its texts and delete button are shown here, and
        // UpdateViews then reselects the spinners and checkbox for it.
        notificationCatch = new NotificationCatch(intent.getIntExtra("id_catch", 0));
        edKeywords.setText(notificationCatch.keywords);
        edStopwords.setText(notificationCatch.stopwords);
        btnDelete.setVisibility(notificationCatch.getId() > 0 ? View.VISIBLE : View.GONE);
        UpdateViews();
    }

    /**
     * Rebuilds soundProfilesList in place with clear(), because spinnerAdapter holds this exact
     * list. Each main-activity profile is copied into a new SoundProfile, so changes here do not
     * touch the main activity's list.
     */
    private void LoadSoundProfilesList() {
        soundProfilesList.clear();
        // Id 0 marks the "new profile" entry and id -1 the "none" entry; UpdateViews relies on
        // these ids when it reselects the spinner.
        SoundProfile spFirst = new SoundProfile(0);
        spFirst.name = getResources().getString(R.string.CatchActivity_newprofile);
        soundProfilesList.add(spFirst);
        SoundProfile spNone = new SoundProfile(-1);
        spNone.name = getResources().getString(R.string.CatchActivity_noneprofile);
        soundProfilesList.add(spNone);
        if(mainActivity!=null) {
            if (mainActivity.profilesList != null) {
                // onResume calls getProfilesListDb on the main activity before this runs, so newly
                // created profiles appear.
                for (int i = 0; i < mainActivity.profilesList.size(); i++) {
                    SoundProfile sp = new SoundProfile(0);
                    sp.setId(mainActivity.profilesList.get(i).getId());
                    sp.name = mainActivity.profilesList.get(i).name;
                    sp.type = mainActivity.profilesList.get(i).type;
                    sp.vibration = mainActivity.profilesList.get(i).vibration;
                    sp.melody = mainActivity.profilesList.get(i).melody;
                    sp.melodyUri = mainActivity.profilesList.get(i).melodyUri;
                    sp.volumeLevel = mainActivity.profilesList.get(i).volumeLevel;
                    sp.backimg = mainActivity.profilesList.get(i).backimg;
                    soundProfilesList.add(sp);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With no app and no keywords, commitData would save nothing, so the user is warned.
            // "OK" keeps the screen open, and "don't save" finishes without a row. In every other
            // case finish() lets onPause save the rule.
            if(notificationCatch.app.packageName.isEmpty() && edKeywords.getText().toString().isEmpty()) {
                if (catchActivityWeakReference.get() != null && !catchActivityWeakReference.get().isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.CatchActivity_warning))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.dontsave, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    builder.create().show();
                }
            } else
                finish();
            // The Up press counts as handled even when the dialog is skipped because the activity
            // is finishing.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PROFILEACTIVITY_REQUEST && resultCode == RESULT_OK) {
            // Only a positive id replaces the rule's profile. Otherwise the rule keeps what the
            // spinner listener copied. onResume runs right after this and reloads the profile
            // list, so the new profile can be selected.
            int idProfile = data.getIntExtra("id_profile", 0);
            if(idProfile>0)
                notificationCatch.soundProfile = new SoundProfile(idProfile);
            UpdateViews();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the Up-button check: the default back behaviour runs only when there is
        // something to save.
        if(notificationCatch.app.packageName.isEmpty() && edKeywords.getText().toString().isEmpty()) {
            if (catchActivityWeakReference.get() != null && !catchActivityWeakReference.get().isFinishing()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.CatchActivity_warning))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.dontsave, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                builder.create().show();
            }
        } else
            super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means leaving, opening the profile screen and opening the history
        // screen all persist the rule. The first save inserts the row and gives it its id.
        commitData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again in case the main activity did not exist when onCreate ran.
        if(mainActivity==null)
            mainActivity = ((MyApplication)getApplication()).mainActivity;
        if(mainActivity!=null)
            mainActivity.getProfilesListDb();
        LoadSoundProfilesList();
        // Required because the list object was refilled in place, not replaced.
        spinnerAdapter.notifyDataSetChanged();
        UpdateViews();
    }

    /**
     * Pushes the rule's state into the widgets. It is called after the profile list is reloaded,
     * both on resume and after a profile is chosen.
     */
    private void UpdateViews() {
        appAdapter.notifyDataSetChanged();
        // The app is only reselected for a stored rule. A new rule keeps the spinner's default
        // position, whose listener writes that app into the rule. Because the loop does not stop
        // at a match, the last matching entry wins; the loop also refreshes the name and icon.
        if(notificationCatch.getId()>0){
            for(int i = 0; i<((MyApplication)getApplication()).appList.size(); i++){
                if(notificationCatch.app.packageName.equals(((MyApplication)getApplication()).appList.get(i).packageName)){
                    notificationCatch.app.appName = ((MyApplication)getApplication()).appList.get(i).appName;
                    notificationCatch.app.icon = ((MyApplication)getApplication()).appList.get(i).icon;
                    spApps.setSelection(i);
                }
            }
        }
        // Matched by id, so a rule with profile id 0 selects the placeholder and -1 selects
        // "none". If no entry matches, the selection is left unchanged.
        for(int i=0; i<soundProfilesList.size(); i++){
            if(notificationCatch.soundProfile.getId()==soundProfilesList.get(i).getId()) {
             spProfiles.setSelection(i);
            }
        }
        cbKeepHistory.setChecked(notificationCatch.keepHistory);
        spSizeHistory.setEnabled(cbKeepHistory.isChecked());
        btnHistory.setEnabled(cbKeepHistory.isChecked());
        // Position 3 (100 entries) is the fallback when the stored size is not in the array. This
        // includes 0, which is stored when history is off.
        int spSelection = 3;
        for(int i=0; i<HISTORYSIZE_ARRAY.length; i++){
            if(HISTORYSIZE_ARRAY[i] == notificationCatch.sizeHistory)
                spSelection = i;
        }
        spSizeHistory.setSelection(spSelection);
        // Hours outside 0–23 fall back to position 0. The spinner listeners then refresh the
        // period label.
        int spFrom = 0;
        int spTo = 0;
        for(int i=0; i<HOURS_ARRAY.length; i++){
            if(HOURS_ARRAY[i]==notificationCatch.activeFrom)
                spFrom = i;
            if(HOURS_ARRAY[i]==notificationCatch.activeTo)
                spTo = i;
        }
        spActiveFrom.setSelection(spFrom);
        spActiveTo.setSelection(spTo);
    }

    /**
     * Computes the active span in hours, wrapping over midnight. For example, 8 to 17 gives 9, and
     * 22 to 6 gives (24 − 22) + 6 = 8. Equal ends mean the rule is always active.
     */
    private void UpdateActivePeriodView() {
        if(notificationCatch.activeFrom==notificationCatch.activeTo)
            tvActivePeriod.setText(getResources().getString(R.string.CatchActivity_active_always));
        else if(notificationCatch.activeFrom<notificationCatch.activeTo) {
            int cntHours = notificationCatch.activeTo - notificationCatch.activeFrom;
            tvActivePeriod.setText(cntHours + " " + getResources().getString(R.string.CatchActivity_active_hours));
        }
        else {
            int cntHours = (24 - notificationCatch.activeFrom) + notificationCatch.activeTo;
            tvActivePeriod.setText(cntHours + " " + getResources().getString(R.string.CatchActivity_active_hours));
        }

    }

    /**
     * The text fields and checkbox are read here; the other fields were already written by the
     * widget listeners. Nothing is written unless an app or keywords are set, which matches the
     * discard warnings.
     */
    private void commitData() {
        notificationCatch.keywords = edKeywords.getText().toString();
        notificationCatch.stopwords = edStopwords.getText().toString();
        notificationCatch.keepHistory = cbKeepHistory.isChecked();
        if(!notificationCatch.app.packageName.isEmpty() || !notificationCatch.keywords.isEmpty()) {
            SQLiteDatabase db = dbConn.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("package", notificationCatch.app.packageName);
            values.put("keywords", notificationCatch.keywords);
            values.put("stopwords", notificationCatch.stopwords);
            values.put("id_profile", notificationCatch.soundProfile.getId());
            if(notificationCatch.enable)
                values.put("enable", "1");
            else
                values.put("enable", "0");
            // One column holds both facts: the history size when history is on, and 0 when it is
            // off. UpdateViews then falls back to the size at position 3.
            if(notificationCatch.keepHistory)
                values.put("keep_history", notificationCatch.sizeHistory);
            else
                values.put("keep_history", "0");
            values.put("activefrom", notificationCatch.activeFrom);
            values.put("activeto", notificationCatch.activeTo);
            if (notificationCatch.getId() == 0) {
                // SQLiteDatabase.insert returns the new row id, which is stored so that later
                // pauses update this row instead of inserting another.
                notificationCatch.setId((int) db.insert("catches", null, values));
            } else {
                // Matches the row by the rule's id.
                db.update("catches", values, "id_catch = "+notificationCatch.getId(), null);
            }
            db.close();
        }
    }

    /**
     * Removes the rule's row by id. Only reachable from the delete button, which is shown only for
     * stored rules.
     */
    private void deleteCatch() {
        SQLiteDatabase db = dbConn.getWritableDatabase();
        db.delete("catches", "id_catch = " + notificationCatch.getId(), null);
        db.close();
    }

    /**
     * Appends a space and the "More" string to the text, then colours only the appended part. The
     * span runs from text.length() to the end: for an 8-character title it covers characters 8 to
     * the end.
     */
    private void setTextWithMore(TextView textView, String text) {
        String textMore = text + " " + getResources().getString(R.string.More);
        Spannable spanTxt = new SpannableString(textMore);
        spanTxt.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null)), text.length(), textMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

}
