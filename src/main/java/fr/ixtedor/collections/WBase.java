/*
 * Builds, in code, a settings screen for one home-screen widget, read from the standard widget-id
 * extra. It loads that widget's click action, theme, transparency and pinned element from WStyle.
 * Subclasses supply the texts, the element list and the redraw step through abstract hooks. Each
 * radio button's id is 1000 plus its index, and every listener subtracts 1000 to map a choice back
 * to an index or a constant. Edits stay in fields until save writes them through WStyle.save,
 * redraws the widget and returns RESULT_OK.
 */
package fr.ixtedor.collections;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/** Squelette commun aux écrans de réglages des widgets Collections :
 *  élément épinglé, action au toucher, apparence (RadioGroups, id 1000+i),
 *  transparence, aperçu en direct du cadre, mémorisation. Les sous-classes
 *  fournissent le sélecteur d'élément. */
abstract class WBase extends Activity {

    /**
     * Stays 0 until onCreate reads the intent. kind is the provider's simple class name, and stays
     * empty if the manager has no info for this id.
     */
    protected int wid = 0;
    protected String kind = "";
    /**
     * These hold the choices being edited; nothing is written until save.
     */
    private int click, theme, transp;
    private long element;
    /**
     * Set only when the subclass returns an element title; save uses it to decide whether to write
     * the element.
     */
    private boolean hasElement;
    private TextView preview, transpLabel;

    /** PendingIntent ouvrant l'écran de réglage de CE widget. */
    static PendingIntent pendingFor(Context ctx, Class<?> cls, int id) {
        // The request code id + 9000 and the per-widget data URI make each widget's intent
        // distinct. Without them, FLAG_UPDATE_CURRENT would overwrite one shared intent's extras,
        // because intents that differ only in extras compare as equal.
        return PendingIntent.getActivity(ctx, id + 9000,
                new Intent(ctx, cls).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .setData(Uri.parse("ixtedor://widget/" + id))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Redessine CE widget après enregistrement des réglages. */
    protected abstract void redraw(String kind, int wid);

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The cancelled result is set first, so leaving the screen any other way than through save
        // reports a cancelled configuration.
        setResult(RESULT_CANCELED);
        wid = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // With no widget id there is nothing to configure.
        if (wid == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(wid);
        if (info != null) {
            String className = info.provider.getClassName();
            kind = className.substring(className.lastIndexOf('.') + 1);
        }
        click = WStyle.click(this, wid);
        theme = WStyle.theme(this, wid);
        transp = WStyle.transparency(this, wid);
        // The subclass default applies only when no element has been stored for this widget yet.
        element = WStyle.element(this, wid, defaultElement(kind));

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 16),
                Ui.dp(this, 16), Ui.dp(this, 24));
        root.setFitsSystemWindows(true);
        scroll.addView(root);
        scroll.setBackgroundColor(Color.WHITE);
        root.addView(Ui.text(this, S.t(R.string.s_regler_le_widget), 20, 0xFF202124, true));
        TextView sub = Ui.text(this, intro(kind), 13, 0xFF5F6368, false);
        sub.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        root.addView(sub);

        String eTitle = elementTitle(kind);
        if (eTitle != null) {
            hasElement = true;
            root.addView(section(eTitle));
            List<Object[]> els = elements(kind);
            if (els == null || els.isEmpty()) {
                root.addView(Ui.text(this, elementsEmpty(kind), 14, 0xFF5F6368, false));
            } else {
                RadioGroup group = new RadioGroup(this);
                for (int i = 0; i < els.size(); i++)
                    addRadio(group, (String) els.get(i)[1], i, (Long) els.get(i)[0] == element);
                // Button id 1002, for example, maps back to els.get(2).
                group.setOnCheckedChangeListener((g, id) -> element = (Long) els.get(id - 1000)[0]);
                root.addView(group);
            }
        }

        root.addView(section(S.t(R.string.s_action_au_toucher)));
        RadioGroup actions = new RadioGroup(this);
        String[] labels = clickLabels(kind);
        for (int i = 0; i < labels.length; i++) addRadio(actions, labels[i], i, click == i);
        // click becomes the index of the chosen label in clickLabels.
        actions.setOnCheckedChangeListener((g, id) -> click = id - 1000);
        root.addView(actions);

        root.addView(section(S.t(R.string.s_apparence)));
        RadioGroup appearance = new RadioGroup(this);
        // Indices 0 to 3 are added in the order AUTO, LIGHT, DARK, ANTHRACITE, which matches those
        // constants' values, so id - 1000 is the theme constant itself.
        addRadio(appearance, S.t(R.string.s_auto_clair_sombre_selon_le), 0, theme == WStyle.AUTO);
        addRadio(appearance, S.t(R.string.s_clair), 1, theme == WStyle.LIGHT);
        addRadio(appearance, S.t(R.string.s_sombre), 2, theme == WStyle.DARK);
        addRadio(appearance, S.t(R.string.s_anthracite_pro), 3, theme == WStyle.ANTHRACITE);
        appearance.setOnCheckedChangeListener((g, id) -> { theme = id - 1000; refreshPreview(); });
        root.addView(appearance);

        transpLabel = Ui.text(this, "", 14, 0xFF202124, true);
        transpLabel.setPadding(0, Ui.dp(this, 14), 0, 0);
        root.addView(transpLabel);
        SeekBar transparency = new SeekBar(this);
        // A maximum of 90 matches the 0 to 90 range WStyle expects for transparency.
        transparency.setMax(90);
        // The progress is set before the listener is attached, so this initial value does not fire
        // onProgressChanged.
        transparency.setProgress(transp);
        transparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) { transp = p; refreshPreview(); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(transparency);

        preview = Ui.text(this, "", 15, Color.BLACK, true);
        preview.setGravity(Gravity.CENTER);
        preview.setPadding(Ui.dp(this, 12), Ui.dp(this, 18),
                Ui.dp(this, 12), Ui.dp(this, 18));
        LinearLayout.LayoutParams pv = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pv.topMargin = Ui.dp(this, 10);
        preview.setLayoutParams(pv);
        root.addView(preview);

        TextView save = Ui.text(this, S.t(R.string.s_enregistrer), 16, Color.WHITE, true);
        save.setGravity(Gravity.CENTER);
        save.setBackground(Ui.round(0xFFBE123C, 0, 24, this));
        save.setMinHeight(Ui.dp(this, 52));
        LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        svp.topMargin = Ui.dp(this, 18);
        save.setLayoutParams(svp);
        save.setOnClickListener(v -> save());
        root.addView(save);

        // The first call fills the label and the preview from the stored values before any
        // interaction.
        refreshPreview();
        setContentView(scroll);
    }

    // ----- hooks fournis par les sous-classes -----
    /** Intro en tête. */
    protected abstract String intro(String kind);
    /** Titre du sélecteur d'élément, null si le widget n'en a pas. */
    protected abstract String elementTitle(String kind);
    /** {id, libellé} à proposer. */
    protected abstract List<Object[]> elements(String kind);
    /** Message à la place des choix d'élément si la liste est vide. */
    protected abstract String elementsEmpty(String kind);
    /** Élément par défaut si le widget n'en a encore aucun enregistré. */
    protected abstract long defaultElement(String kind);
    /** Libellés du sélecteur d'action au toucher. */
    protected abstract String[] clickLabels(String kind);

    // ----- mise en page -----
    private TextView section(String title) {
        TextView t = Ui.text(this, title, 15, 0xFFBE123C, true);
        t.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 4));
        return t;
    }

    private void addRadio(RadioGroup group, String text, int index, boolean checked) {
        RadioButton b = new RadioButton(this);
        // The 1000 + index id is what every checked-change listener in onCreate relies on.
        b.setId(1000 + index);
        // The groups share these ids, so a rebuilt screen takes its choices from WStyle, not from
        // saved button states.
        b.setSaveEnabled(false);
        b.setText(text);
        b.setTextSize(14);
        b.setMinHeight(Ui.dp(this, 44));
        group.addView(b);
        if (checked) group.check(1000 + index);
    }

    /** Aperçu du fond selon le thème et la transparence choisis. */
    private void refreshPreview() {
        WStyle st = new WStyle(this, theme, transp);
        // Both dark palettes get a dark solid colour, with ANTHRACITE's slightly different; light
        // gets white.
        int solid = st.dark ? (theme == WStyle.ANTHRACITE ? 0xFF18181B : 0xFF202124) : 0xFFFFFFFF;
        // Transparency is converted to an alpha byte: transp 30 gives 70 × 255 / 100 = 178.5,
        // rounded to 179.
        int alpha = Math.round((100 - transp) * 255f / 100f);
        transpLabel.setText(S.t(R.string.s_transparence_du_fond) + transp + " %");
        preview.setText("Ixtedor");
        preview.setTextColor(st.text);
        // The computed alpha replaces the top byte of the solid colour's RGB.
        preview.setBackground(Ui.round((alpha << 24) | (solid & 0x00FFFFFF), 0, 18, this));
    }

    private void save() {
        // null is passed when there is no element picker, which leaves any stored element
        // untouched.
        WStyle.save(this, wid, click, theme, transp, hasElement ? element : null);
        redraw(kind, wid);
        // The widget id in the result tells the host that configuration finished for this widget.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid));
        finish();
    }
}
