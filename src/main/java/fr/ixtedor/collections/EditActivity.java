/*
 * Runs an Android form that creates, edits, views or deletes one item of a collection and attaches
 * photos to it. onCreate builds a fixed frame, start() settles which collection to use, and
 * loadDetail() fetches that collection's detail on a worker thread, then posts back to the main
 * looper where build() fills the form. The inputs and dates maps tie each custom field id to its
 * widget so that save() can read the values back. Every server call runs on a background thread
 * and reports through the ui handler; save() sends the item first, then uploads the queued photos
 * against the id the server returns.
 */
package fr.ixtedor.collections;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Formulaire d'objet : création, modification, suppression, statut possédé /
 * recherché, et ajout de photos (prises par l'appareil ou piochées dans la
 * galerie).
 */
public class EditActivity extends Activity {

    /**
     * Intent extra keys. Both ids are read as longs that default to 0, and an object id of 0 means
     * a new item is being created.
     */
    static final String EXTRA_COLLECTION = "collection";
    static final String EXTRA_OBJECT = "object";

    /** Nouvel objet : le statut « recherché » est coché par défaut. */
    static final String EXTRA_NEW_WANTED = "new_wanted";

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result; results
     * with any other code are ignored.
     */
    private static final int REQ_CAMERA = 71;
    private static final int REQ_GALLERY = 72;

    /** Nombre maximal de photos par objet. */
    private static final int MAX_PHOTOS = 12;

    private Prefs prefs;
    private Handler ui;
    /**
     * colId can change after start, either by the fallback in start or through the spinner. objId
     * never changes, and 0 means creating.
     */
    private long colId, objId;
    private boolean newWanted;

    /**
     * loadDetail sets readOnly when the collection is not the user's or the store is offline.
     * saving blocks a second submit and stops the spinner from switching collection while a save
     * is in flight.
     */
    private boolean readOnly, saving;

    /**
     * Replaced on every successful loadDetail; obj is looked up inside it by objId.
     */
    private Model.Detail detail;
    private Model.Obj obj; // null = nouvel objet

    private Spinner colSpinner;
    private TextView title, status;
    private LinearLayout formBox, photosRow;
    private Button saveBtn;
    private RadioButton rbOwned, rbWanted;

    /**
     * Writable collections copied from the store under its lock in start. Spinner positions index
     * straight into this list.
     */
    private final List<Model.Collection> mine = new ArrayList<>();
    private EditText name, qty, cost, value, notes;

    /**
     * Tableau à un élément : le DatePicker le met à jour, l'enregistrement le
     * relit.
     */
    private final String[] acquired = {""};

    /**
     * Both maps are keyed by field id and cleared on every build. inputs holds the widget, and
     * dates holds the one-element box that a field's date button writes into.
     */
    private final Map<Long, View> inputs = new HashMap<>();
    private final Map<Long, String[]> dates = new HashMap<>();

    /** Photos choisies sur cet écran, pas encore envoyées au serveur. */
    private final List<byte[]> pending = new ArrayList<>();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = new Prefs(this);
        ui = new Handler(Looper.getMainLooper());
        // Missing extras read as 0 or false, so an intent with no extras opens a new item in the
        // first writable collection.
        colId = getIntent().getLongExtra(EXTRA_COLLECTION, 0);
        objId = getIntent().getLongExtra(EXTRA_OBJECT, 0);
        newWanted = getIntent().getBooleanExtra(EXTRA_NEW_WANTED, false);
        // The cache is loaded before start() reads collections from Store.I.
        Store.I.loadCache(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setFitsSystemWindows(true);
        scroll.setBackgroundColor(Color.WHITE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 40));
        scroll.addView(root);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 24, 0xFF202124, true);
        back.setPaddingRelative(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6));
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> finish());
        head.addView(back);
        // Chosen from objId before anything is loaded; build() later overwrites it with the real
        // title.
        title = Ui.text(this, S.t(objId > 0 ? R.string.s_objet : R.string.s_nouvel_objet), 20, 0xFF202124, true);
        head.addView(title);
        root.addView(head);

        status = Ui.text(this, S.t(R.string.s_chargement), 14, 0xFF5F6368, false);
        status.setPadding(0, Ui.dp(this, 12), 0, 0);
        root.addView(status);

        colSpinner = new Spinner(this);
        // Stays hidden unless start finds a new item and more than one writable collection.
        colSpinner.setVisibility(View.GONE);
        root.addView(colSpinner);

        formBox = new LinearLayout(this);
        formBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(formBox);

        setContentView(scroll);
        // Called after setContentView because it fills views and may finish the activity right
        // away.
        start();
    }

    private void start() {
        if (!prefs.hasToken()) {
            Ui.toast(this, S.t(R.string.s_connectez_d_abord_l_application));
            finish();
            return;
        }
        synchronized (Store.I) {
            mine.addAll(Store.I.writable());
        }
        // Falls back to the first writable collection when no collection was given, or when a new
        // item targets a known collection that is not the user's. For example, colId 0 with mine =
        // [A(id 5), B(id 9)] gives colId 5. An id the store does not know is kept as given.
        if (colId == 0 || (objId == 0 && Store.I.collection(colId) != null
                && !Store.I.collection(colId).mine)) {
            if (mine.isEmpty()) {
                Ui.toast(this, S.t(R.string.s_creez_d_abord_une_collection));
                finish();
                return;
            }
            colId = mine.get(0).id;
        }

        // Only new items may move between collections. Each label is the icon, two spaces and the
        // name, and at stays 0 when colId is not in the list.
        if (objId == 0 && mine.size() > 1) {
            List<String> names = new ArrayList<>();
            int at = 0;
            for (int i = 0; i < mine.size(); i++) {
                names.add(mine.get(i).icon + "  " + mine.get(i).name);
                if (mine.get(i).id == colId) at = i;
            }
            colSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
            colSpinner.setSelection(at);
            colSpinner.setVisibility(View.VISIBLE);
            colSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Comparing against colId means that reporting the current collection again
                    // does not trigger a reload. Queued photos are dropped whenever the target
                    // collection changes.
                    if (mine.get(pos).id != colId && !saving) {
                        colId = mine.get(pos).id;
                        pending.clear();
                        loadDetail();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { /* rien */ }
            });
        }
        loadDetail();
    }

    private void loadDetail() {
        final Context app = getApplicationContext();
        // The requested id is captured so the posted result can be checked against colId when it
        // arrives.
        final long asked = colId;
        status.setVisibility(View.VISIBLE);
        new Thread(() -> {
            final Model.Detail fresh = Store.I.detail(app, asked, false);
            ui.post(() -> {
                // If the user picked another collection during the load, this stale result is
                // discarded, so a slow earlier load cannot overwrite a later choice.
                if (asked != colId) return; // outrepassé pendant le chargement
                if (fresh == null) {
                    status.setText(S.t(R.string.s_collection_indisponible_verifiez_la_));
                    return;
                }
                detail = fresh;
                // Editing an id that the fresh detail does not contain closes the screen instead
                // of showing an empty form.
                obj = objId > 0 ? fresh.find(objId) : null;
                if (objId > 0 && obj == null) {
                    Ui.toast(this, S.t(R.string.s_objet_introuvable));
                    finish();
                    return;
                }
                // Editing is allowed only for the user's own collections while the store is
                // online.
                readOnly = !fresh.meta.mine || Store.I.offline;
                status.setVisibility(View.GONE);
                build();
            });
        }).start();
    }

    /** Rend une valeur au lecteur selon le type du champ. */
    static String display(Model.Field f, String value) {
        // Null or empty gives "". Amounts are parsed and formatted, falling back to the raw text,
        // so "12.5" goes to Ui.money(12.5) while "abc" stays "abc". A checkbox shows yes only for
        // "1".
        if (value == null || value.isEmpty()) return "";
        switch (f.type) {
            case "amount":
                try {
                    return Ui.money(Double.parseDouble(value));
                } catch (NumberFormatException e) {
                    return value;
                }
            case "date":
                return Ui.day(value);
            case "checkbox":
                return S.t("1".equals(value) ? R.string.s_oui : R.string.s_non);
            default:
                return value;
        }
    }

    // --- Construction du formulaire ---------------------------------------

    private TextView label(String s) {
        // A bold grey caption with extra space above it, placed before each input.
        TextView t = Ui.text(this, s, 13, 0xFF5F6368, true);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        return t;
    }

    private EditText input(String hint, String value, boolean numeric, boolean decimal) {
        EditText e = Ui.field(this, hint, value);
        // Inputs are disabled in read-only mode. A numeric input gets the number class, and
        // decimal adds the decimal flag.
        e.setEnabled(!readOnly);
        if (numeric) {
            e.setInputType(InputType.TYPE_CLASS_NUMBER | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        }
        return e;
    }

    /** Bouton date : tap ouvre le calendrier, appui long efface. */
    private Button dateButton(final String[] box, final String empty) {
        // box[0] holds the stored day string, with "" meaning no date; in that case the button
        // shows the empty text.
        final Button b = Ui.button(this, box[0].isEmpty() ? empty : Ui.day(box[0]), false);
        b.setEnabled(!readOnly);
        b.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            // The calendar opens on the stored date when there is one, otherwise on today.
            if (!box[0].isEmpty()) c.setTimeInMillis(Ui.parseDay(box[0]));
            new DatePickerDialog(this, (picker, year, month, day) -> {
                Calendar chosen = Calendar.getInstance();
                // clear() zeroes the time fields so only the picked day counts. The month is
                // passed through 0-based, exactly as the picker reports it.
                chosen.clear();
                chosen.set(year, month, day);
                box[0] = Ui.isoDay(chosen.getTimeInMillis());
                b.setText(Ui.day(box[0]));
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
        // A long press clears the date and returns true to consume the event, so no click follows.
        b.setOnLongClickListener(v -> {
            box[0] = "";
            b.setText(empty);
            return true;
        });
        return b;
    }

    private void build() {
        // The whole form is rebuilt on each load, so the old widgets and the maps that point to
        // them are dropped first.
        formBox.removeAllViews();
        inputs.clear();
        dates.clear();
        final boolean isNew = obj == null;
        title.setText(isNew ? S.t(R.string.s_nouvel_objet)
                : (readOnly ? obj.name : S.t(R.string.s_modifier_l_objet)));

        // The explanatory note appears only when an existing item is shown read-only. It names the
        // owner when one is known and the collection is shared.
        if (readOnly && !isNew) {
            String hint = detail.meta.mine
                    ? S.t(R.string.s_hors_connexion_consultation_seule)
                    : S.t(R.string.s_collection_partagee)
                            + (detail.meta.owner.isEmpty() ? "" : S.t(R.string.s_par_2) + detail.meta.owner)
                            + S.t(R.string.s_consultation_seule);
            TextView note = Ui.text(this, hint, 13, 0xFF5F6368, false);
            note.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
            note.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            formBox.addView(note);
        }

        formBox.addView(label(S.t(R.string.s_nom)));
        name = input(S.t(R.string.s_nom_de_l_objet), isNew ? "" : obj.name, false, false);
        formBox.addView(name);

        // Statut : possédé ou recherché.
        formBox.addView(label(S.t(R.string.s_statut)));
        RadioGroup statut = new RadioGroup(this);
        statut.setOrientation(LinearLayout.HORIZONTAL);
        rbOwned = new RadioButton(this);
        rbOwned.setText(S.t(R.string.s_possede));
        rbOwned.setId(View.generateViewId());
        rbWanted = new RadioButton(this);
        rbWanted.setText(S.t(R.string.s_recherche));
        rbWanted.setId(View.generateViewId());
        statut.addView(rbOwned);
        statut.addView(rbWanted);
        // A new item starts as owned unless the caller asked for wanted or the stored preference
        // says otherwise; an existing item keeps its own status.
        boolean owned = isNew ? (!newWanted && prefs.newOwned()) : obj.owned;
        (owned ? rbOwned : rbWanted).setChecked(true);
        rbOwned.setEnabled(!readOnly);
        rbWanted.setEnabled(!readOnly);
        formBox.addView(statut);

        LinearLayout row = new LinearLayout(this);
        // Quantity defaults to "1". A cost or value that is null shows as an empty field rather
        // than zero.
        qty = input("1", isNew ? "1" : String.valueOf(obj.qty), true, false);
        cost = input("0,00", (isNew || obj.cost == null) ? "" : Ui.input(obj.cost), true, true);
        value = input("0,00", (isNew || obj.value == null) ? "" : Ui.input(obj.value), true, true);
        // Weights of .7, 1 and 1 make the quantity column narrower than the two money columns.
        row.addView(col(S.t(R.string.s_quantite), qty), new LinearLayout.LayoutParams(0, WRAP_CONTENT, .7f));
        row.addView(col(S.t(R.string.s_prix_d_achat), cost), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(col(S.t(R.string.s_valeur_3), value), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        formBox.addView(row);

        // The shared box is reset on every build, so a date picked before switching collection
        // does not carry over.
        acquired[0] = isNew ? "" : obj.date;
        formBox.addView(label(S.t(R.string.s_date_d_acquisition_appui_long)));
        formBox.addView(dateButton(acquired, S.t(R.string.s_choisir_une_date)));

        if (!detail.fields.isEmpty()) {
            TextView fh = Ui.text(this, S.t(R.string.s_details), 12, 0xFF5F6368, true);
            fh.setPadding(0, Ui.dp(this, 20), 0, 0);
            formBox.addView(fh);
        }

        for (Model.Field f : detail.fields) {
            // New items start every custom field empty; existing items show their stored value for
            // this field.
            String v = isNew ? "" : obj.value(f);
            View control;
            switch (f.type) {
                case "select": {
                    List<String> options = new ArrayList<>();
                    // "—" at index 0 stands for no value, and fieldValue maps it back to "".
                    options.add("—");
                    options.addAll(f.options);
                    // A stored value that is no longer an option is appended so that it stays
                    // selected. For example, options [a, b] with stored "c" become [—, a, b, c]
                    // with selection 3.
                    if (!v.isEmpty() && !options.contains(v)) options.add(v);
                    Spinner s = new Spinner(this);
                    s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options));
                    s.setSelection(v.isEmpty() ? 0 : options.indexOf(v));
                    s.setEnabled(!readOnly);
                    control = s;
                    break;
                }
                case "amount":
                    control = input("0,00", v, true, true);
                    break;
                case "number":
                    control = input(f.label, v, true, true);
                    break;
                case "date": {
                    // The box is registered in dates so that fieldValue reads the chosen day from
                    // it.
                    String[] box = {v};
                    dates.put(f.id, box);
                    control = dateButton(box, S.t(R.string.s_choisir_une_date));
                    break;
                }
                case "note":
                    EditText note = input(f.label, v, false, false);
                    note.setSingleLine(false);
                    note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    note.setMinLines(3);
                    note.setGravity(Gravity.TOP);
                    control = note;
                    break;
                // The checkbox carries its own label, so it is added directly and continue skips
                // the separate caption below.
                case "checkbox":
                    CheckBox cb = new CheckBox(this);
                    cb.setText(f.label);
                    cb.setTextSize(15);
                    cb.setChecked("1".equals(v));
                    cb.setEnabled(!readOnly);
                    cb.setMinHeight(Ui.dp(this, 48));
                    formBox.addView(cb);
                    inputs.put(f.id, cb);
                    continue;
                default:
                    control = input(f.label, v, false, false);
                    break;
            }
            // Every other field type gets a caption, its widget, and an entry in inputs for
            // fieldValue.
            formBox.addView(label(f.label));
            formBox.addView(control);
            inputs.put(f.id, control);
        }

        formBox.addView(label(S.t(R.string.s_notes)));
        notes = input(S.t(R.string.s_notes), isNew ? "" : obj.notes, false, false);
        notes.setSingleLine(false);
        notes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        notes.setMinLines(3);
        notes.setGravity(Gravity.TOP);
        formBox.addView(notes);

        // --- Photos --------------------------------------------------------
        formBox.addView(label(S.t(R.string.s_photos)));
        HorizontalScrollView ps = new HorizontalScrollView(this);
        photosRow = new LinearLayout(this);
        ps.addView(photosRow);
        formBox.addView(ps);
        drawPhotos();

        // Photo, save, status and delete controls are added only when the form is editable.
        if (!readOnly) {
            LinearLayout ph = new LinearLayout(this);
            Button camera = Ui.button(this, S.t(R.string.s_photo), false);
            Button gallery = Ui.button(this, S.t(R.string.s_galerie), false);
            camera.setOnClickListener(v -> takePhoto());
            gallery.setOnClickListener(v -> pickPhoto());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            lp.rightMargin = Ui.dp(this, 8);
            ph.addView(camera, lp);
            ph.addView(gallery, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            plp.topMargin = Ui.dp(this, 8);
            formBox.addView(ph, plp);

            saveBtn = Ui.button(this, S.t(R.string.s_enregistrer), true);
            saveBtn.setOnClickListener(v -> save());
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            sp.topMargin = Ui.dp(this, 20);
            formBox.addView(saveBtn, sp);

            // Mark as owned is offered only for existing wanted items, and delete only for
            // existing items.
            if (!isNew) {
                if (!obj.owned) {
                    Button got = Ui.button(this, S.t(R.string.s_marquer_comme_possede), false);
                    got.setOnClickListener(v -> markOwned());
                    LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                    gp.topMargin = Ui.dp(this, 10);
                    formBox.addView(got, gp);
                }
                TextView del = Ui.text(this, S.t(R.string.s_supprimer_cet_objet), 15, 0xFFC5221F, true);
                del.setGravity(Gravity.CENTER);
                del.setMinHeight(Ui.dp(this, 56));
                del.setOnClickListener(v -> confirmDelete());
                formBox.addView(del);
            }
        }
    }

    /**
     * Wraps a caption and an input in a vertical column used inside the quantity and price row.
     */
    private View col(String label, View input) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPaddingRelative(0, 0, Ui.dp(this, 6), 0);
        c.addView(label(label));
        c.addView(input);
        return c;
    }

    // --- Photos ------------------------------------------------------------

    private void drawPhotos() {
        // Server photos are drawn first by id, then previews of the queued ones. Tapping a queued
        // photo offers removal, and tapping a saved one opens photoMenu.
        photosRow.removeAllViews();
        if (obj != null) {
            for (final long photo : obj.photos) {
                ImageView thumb = thumb();
                Photos.load(this, thumb, photo, true, 360);
                thumb.setOnClickListener(v -> photoMenu(photo));
                photosRow.addView(thumb, thumbParams());
            }
        }
        for (final byte[] fresh : pending) {
            ImageView thumb = thumb();
            // When no preview can be made, the thumbnail keeps only its rounded background.
            Bitmap bmp = Photos.preview(fresh, 360);
            if (bmp != null) thumb.setImageBitmap(bmp);
            // Pas encore envoyée : le fondu le signale.
            thumb.setAlpha(.8f);
            thumb.setOnClickListener(v ->
                    new AlertDialog.Builder(this)
                            .setMessage(S.t(R.string.s_retirer_cette_photo_pas_encore))
                            .setPositiveButton(S.t(R.string.s_retirer), (d, w) -> {
                                // List.remove(Object) on a byte[] matches by identity, so only
                                // this exact queued photo is removed.
                                pending.remove(fresh);
                                drawPhotos();
                            })
                            .setNegativeButton(S.t(R.string.s_garder), null)
                            .show());
            photosRow.addView(thumb, thumbParams());
        }
        // Shows a hint when there are neither saved nor queued photos.
        if (photosRow.getChildCount() == 0) {
            TextView hint = Ui.text(this,
                    S.t(readOnly ? R.string.s_aucune_photo : R.string.s_aucune_photo_pour_l_instant),
                    13, 0xFF5F6368, false);
            photosRow.addView(hint);
        }
    }

    private ImageView thumb() {
        ImageView v = new ImageView(this);
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clipping to the outline gives the image the rounded shape of its background.
        v.setClipToOutline(true);
        v.setBackground(Ui.round(0xFFF1F4F8, 0, 12, this));
        return v;
    }

    private LinearLayout.LayoutParams thumbParams() {
        // Thumbnails are fixed 96dp squares with an 8dp gap.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 96));
        lp.rightMargin = Ui.dp(this, 8);
        return lp;
    }

    private void photoMenu(final long photo) {
        // In read-only mode the menu holds only the view entry, so which is always 0 there; when
        // editable, index 1 deletes.
        String[] items = readOnly
                ? new String[] { S.t(R.string.s_voir_en_grand) }
                : new String[] { S.t(R.string.s_voir_en_grand), S.t(R.string.s_supprimer_la_photo) };
        new AlertDialog.Builder(this)
                .setItems(items, (d, which) -> {
                    if (which == 0) viewPhoto(photo);
                    else deletePhoto(photo);
                })
                .show();
    }

    /** Affichage en grand, à la taille de l'écran. */
    private void viewPhoto(final long photo) {
        ImageView full = new ImageView(this);
        full.setScaleType(ImageView.ScaleType.FIT_CENTER);
        full.setBackgroundColor(Color.BLACK);
        DisplayMetrics m = getResources().getDisplayMetrics();
        // Loading at the screen's longest side keeps the image sharp in either orientation.
        Photos.load(this, full, photo, false, Math.max(m.widthPixels, m.heightPixels));
        new AlertDialog.Builder(this)
                .setView(full)
                .setPositiveButton(S.t(R.string.s_fermer), null)
                .show();
    }

    private void deletePhoto(final long photo) {
        final Context app = getApplicationContext();
        new AlertDialog.Builder(this)
                .setMessage(S.t(R.string.s_supprimer_cette_photo))
                .setPositiveButton(S.t(R.string.s_supprimer), (d, w) -> new Thread(() -> {
                    try {
                        JSONObject req = new JSONObject();
                        req.put("photo_id", photo);
                        JSONObject res = new Api(new Prefs(app)).post("delete_photo", req);
                        // The server returns the updated item. It is merged into the cached detail
                        // under the store lock, then obj is replaced on the UI thread so the
                        // thumbnails redraw.
                        final Model.Obj updated = Model.Obj.parse(res.getJSONObject("object"));
                        synchronized (Store.I) {
                            detail.upsert(updated);
                        }
                        ui.post(() -> {
                            obj = updated;
                            drawPhotos();
                            // RESULT_OK tells the caller that the data changed.
                            setResult(RESULT_OK);
                        });
                    } catch (Exception e) {
                        ui.post(() -> Ui.toast(this, "✗ " + e.getMessage()));
                    }
                }).start())
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .show();
    }

    // --- Ajout ----------------------------------------------------------------

    private int photoCount() {
        // Counts saved and queued photos together; 10 saved and 2 queued reach the limit of 12 and
        // block further additions.
        return (obj == null ? 0 : obj.photos.size()) + pending.size();
    }

    private void takePhoto() {
        if (photoCount() >= MAX_PHOTOS) {
            Ui.toast(this, S.t(R.string.s_maximum) + MAX_PHOTOS + S.t(R.string.s_photos_par_objet));
            return;
        }
        // The previous capture file is deleted so that an old image is not picked up if the camera
        // writes nothing.
        PhotoProvider.file(this).delete();
        // The camera writes into the provider URI, and the grant flags let it read and write
        // there.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, PhotoProvider.URI)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(capture, REQ_CAMERA);
        } catch (ActivityNotFoundException e) {
            Ui.toast(this, S.t(R.string.s_aucune_application_d_appareil_photo));
        }
    }

    private void pickPhoto() {
        if (photoCount() >= MAX_PHOTOS) {
            Ui.toast(this, S.t(R.string.s_maximum) + MAX_PHOTOS + S.t(R.string.s_photos_par_objet));
            return;
        }
        // Asks any app that can return an openable image.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, REQ_GALLERY);
        } catch (ActivityNotFoundException e) {
            Ui.toast(this, S.t(R.string.s_aucune_application_de_galerie_dispon));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Unknown request codes and cancelled or failed results are ignored.
        if ((request != REQ_CAMERA && request != REQ_GALLERY) || result != RESULT_OK) return;
        // A camera result is read from the capture file, and a gallery result from the returned
        // URI.
        final Uri source = request == REQ_CAMERA ? Uri.fromFile(PhotoProvider.file(this))
                : (data == null ? null : data.getData());
        if (source == null) return;
        // Décoder et comprimer une grande photo, ça ne se fait pas sur le fil
        // de l'interface.
        new Thread(() -> {
            try {
                final byte[] jpeg = Photos.compress(this, source);
                ui.post(() -> {
                    // The photo is only queued here; save() uploads it.
                    pending.add(jpeg);
                    drawPhotos();
                    Ui.toast(this, S.t(R.string.s_photo_ajoutee_elle_sera_envoyee));
                });
            } catch (Exception e) {
                ui.post(() -> Ui.toast(this, S.t(R.string.s_photo_illisible)));
            }
        }).start();
    }

    // --- Enregistrement -------------------------------------------------------

    private String fieldValue(Model.Field f) {
        // A field without a widget gives "". Checkboxes give "1" or "0", the placeholder spinner
        // entry gives "", date fields give their box, and text is trimmed.
        View v = inputs.get(f.id);
        if (v == null) return "";
        if (v instanceof CheckBox) return ((CheckBox) v).isChecked() ? "1" : "0";
        if (v instanceof Spinner) {
            Object s = ((Spinner) v).getSelectedItem();
            return (s == null || "—".equals(s.toString())) ? "" : s.toString();
        }
        String[] box = dates.get(f.id);
        if (box != null) return box[0];
        if (v instanceof EditText) return ((EditText) v).getText().toString().trim();
        return "";
    }

    private void save() {
        // Ignores repeated taps while a save is running.
        if (saving) return;
        String n = name.getText().toString().trim();
        if (n.isEmpty()) {
            Ui.toast(this, S.t(R.string.s_donnez_un_nom_a_l));
            name.requestFocus();
            return;
        }
        int q;
        try {
            // An empty quantity counts as 1, and anything below 1 is raised to 1, so "0" and "-3"
            // both give 1. Non-integers such as "2.5" are rejected.
            q = Math.max(1, Integer.parseInt(qty.getText().toString().trim().isEmpty() ? "1" : qty.getText().toString().trim()));
        } catch (NumberFormatException e) {
            Ui.toast(this, S.t(R.string.s_quantite_invalide));
            return;
        }
        // NaN, si le champ est vide ou le nombre illisible.
        double costNum = Ui.parse(cost.getText().toString());
        double valueNum = Ui.parse(value.getText().toString());
        // An empty price is allowed and sent as ""; only text that is present but unreadable is
        // rejected.
        if (!cost.getText().toString().trim().isEmpty() && Double.isNaN(costNum)) {
            Ui.toast(this, S.t(R.string.s_prix_d_achat_invalide));
            return;
        }
        if (!value.getText().toString().trim().isEmpty() && Double.isNaN(valueNum)) {
            Ui.toast(this, S.t(R.string.s_valeur_invalide));
            return;
        }
        final JSONObject req;
        try {
            req = new JSONObject();
            // The id is sent only when editing; without it the request describes a new item.
            if (obj != null) req.put("id", obj.id);
            req.put("collection_id", colId);
            req.put("name", n);
            req.put("owned", rbOwned.isChecked() ? 1 : 0);
            req.put("quantity", q);
            req.put("purchase_price", Double.isNaN(costNum) ? "" : Ui.api(costNum));
            req.put("estimated_value", Double.isNaN(valueNum) ? "" : Ui.api(valueNum));
            req.put("acquired_on", acquired[0]);
            req.put("notes", notes.getText().toString().trim());
            JSONObject data = new JSONObject();
            // Custom values are keyed by the field id as a string, so every field in the detail is
            // sent, including empty ones.
            for (Model.Field f : detail.fields) data.put(String.valueOf(f.id), fieldValue(f));
            req.put("data", data);
        } catch (Exception e) {
            return;
        }
        // The busy state is set only after validation passes, so a rejected form stays editable.
        saving = true;
        saveBtn.setAlpha(.5f);
        saveBtn.setText(S.t(R.string.s_enregistrement));
        final Context app = getApplicationContext();
        // A snapshot of the queue is taken so that later changes on the UI thread do not affect
        // the upload loop.
        final List<byte[]> toUpload = new ArrayList<>(pending);
        new Thread(() -> {
            try {
                Api api = new Api(new Prefs(app));
                JSONObject res = api.post("save_object", req);
                Model.Obj saved = Model.Obj.parse(res.getJSONObject("object"));
                // Les photos sont envoyées une fois l'objet enregistré.
                String photoError = null;
                // Each successful upload returns the item, which replaces saved so the last
                // success carries the latest photo list. A failed upload does not stop the loop,
                // and only the last error message is kept.
                for (byte[] fresh : toUpload) {
                    try {
                        JSONObject up = api.upload("upload_photo",
                                "collection_id=" + colId + "&object_id=" + saved.id,
                                fresh, "image/jpeg");
                        saved = Model.Obj.parse(up.getJSONObject("object"));
                    } catch (Exception e) {
                        photoError = e.getMessage();
                    }
                }
                // The saved item is merged into the cached detail before the result is posted
                // back.
                synchronized (Store.I) {
                    detail.upsert(saved);
                }
                final String err = photoError;
                ui.post(() -> {
                    setResult(RESULT_OK);
                    Ui.toast(this, err == null ? S.t(R.string.s_objet_enregistre) :
                            S.t(R.string.s_objet_enregistre_mais_une_photo) + err);
                    finish();
                });
            } catch (Exception e) {
                // If the item save itself fails, the button is restored so the user can retry.
                ui.post(() -> {
                    saving = false;
                    saveBtn.setAlpha(1f);
                    saveBtn.setText(S.t(R.string.s_enregistrer));
                    Ui.toast(this, "✗ " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Sends only the id, the collection and owned = 1, so no other field from the form is saved.
     */
    private void markOwned() {
        final Context app = getApplicationContext();
        new Thread(() -> {
            try {
                JSONObject req = new JSONObject();
                req.put("id", obj.id);
                req.put("collection_id", colId);
                req.put("owned", 1);
                JSONObject res = new Api(new Prefs(app)).post("set_owned", req);
                final Model.Obj owned = Model.Obj.parse(res.getJSONObject("object"));
                synchronized (Store.I) {
                    detail.upsert(owned);
                }
                ui.post(() -> {
                    setResult(RESULT_OK);
                    Ui.toast(this, S.t(R.string.s_ajoute_a_vos_objets_possedes));
                    finish();
                });
            } catch (Exception e) {
                ui.post(() -> Ui.toast(this, "✗ " + e.getMessage()));
            }
        }).start();
    }

    private void confirmDelete() {
        final Context app = getApplicationContext();
        new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_supprimer_cet_objet_2))
                .setMessage("« " + obj.name + S.t(R.string.s_et_ses_photos_seront_supprimes))
                .setPositiveButton(S.t(R.string.s_supprimer), (d, w) -> new Thread(() -> {
                    try {
                        JSONObject req = new JSONObject();
                        req.put("id", obj.id);
                        req.put("collection_id", colId);
                        // The confirm value is sent with the request along with the id and the
                        // collection.
                        req.put("confirm", "delete");
                        new Api(new Prefs(app)).post("delete_object", req);
                        // The cached detail of this collection is dropped rather than edited, so
                        // the next load fetches it fresh.
                        Store.I.forgetDetail(colId);
                        ui.post(() -> {
                            setResult(RESULT_OK);
                            Ui.toast(this, S.t(R.string.s_objet_supprime));
                            finish();
                        });
                    } catch (Exception e) {
                        ui.post(() -> Ui.toast(this, "✗ " + e.getMessage()));
                    }
                }).start())
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .show();
    }
}
