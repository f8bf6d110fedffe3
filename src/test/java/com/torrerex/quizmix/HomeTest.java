package com.torrerex.quizmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends ServiceTestBase {

    @Test
    public void homeListsTheCategoriesAndOpensTheOneTapped() throws Exception {
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class, logIn()).setup().get();
        waitFor(0, () -> home.lvCategories.getAdapter().getCount() == 2);
        assertEquals("Historia", home.lvCategories.getAdapter().getItem(0));
        assertEquals("Ciencia", home.lvCategories.getAdapter().getItem(1));

        shadowOf(home.lvCategories).performItemClick(1);

        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectedCathegory.class.getName(), open.getComponent().getClassName());
        Cathegory item = (Cathegory) open.getSerializableExtra("ITEM");
        assertEquals(2, item.CategoryId);
        assertEquals("Ciencia", item.Title);
        assertEquals(service.baseUrl() + "Images/ciencia.png", item.ImageUrl);
    }

    @Test
    public void menuItemsDoWhatUtilsSays() throws Exception {
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class, logIn()).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(android.R.id.home));
        // The drawer slides in as the screen is drawn; draw it turn by turn.
        waitFor(50, () -> {
            home.drawer.computeScroll();
            return home.drawer.isDrawerOpen(GravityCompat.START);
        });

        ListView menu = (ListView) home.findViewById(R.id.lvMenu);
        View first = menu.getAdapter().getView(0, null, menu);
        assertEquals("INICIO", ((TextView) first.findViewById(R.id.txtMenuLabel)).getText().toString());
        assertTrue(((ImageView) first.findViewById(R.id.imgMenuIcon)).getDrawable() != null);
        View privacy = menu.getAdapter().getView(5, null, menu);
        assertEquals(View.INVISIBLE, privacy.findViewById(R.id.imgMenuIcon).getVisibility());

        Class<?>[] opens = {IndexActivity.class, ProfileActivity.class, IndexActivity.class, RulesActivity.class,
                MainActivity.class, PrivacyActivity.class, TermsActivity.class};
        assertEquals(opens.length, menu.getAdapter().getCount());
        for (int i = 0; i < opens.length; i++) {
            shadowOf(menu).performItemClick(i);
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals(opens[i].getName(), open.getComponent().getClassName());
            assertEquals(i == 2 ? IndexActivity.SECTION_PRIZES : 0, open.getIntExtra("SECTION", 0));
            // Log out (item 4) clears the saved session.
            assertEquals(i >= 4, Utils.preferences.getAll().isEmpty());
        }
    }

    @Test
    public void profileShowsTheSavedCustomer() throws Exception {
        logIn();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        assertEquals("Ana L\u00f3pez", ((TextView) profile.findViewById(R.id.txtProfileName)).getText().toString());
        assertEquals("Chile", ((TextView) profile.findViewById(R.id.txtProfileCountry)).getText().toString());
        ImageView picture = (ImageView) profile.findViewById(R.id.imgProfilePict);
        waitFor(50, () -> picture.getDrawable() != null);
    }

    @Test
    public void prizesSectionReplacesTheCategories() throws Exception {
        IndexActivity prizes = Robolectric.buildActivity(IndexActivity.class,
                new Intent().putExtra("SECTION", IndexActivity.SECTION_PRIZES)).setup().get();

        TextView text = (TextView) prizes.findViewById(R.id.txtPrizes);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.getText().toString().startsWith("Premios"));
        assertEquals(View.GONE, prizes.lvCategories.getVisibility());
    }

    @Test
    public void rulesAndPrivacyShowTheirTexts() {
        Activity rules = Robolectric.buildActivity(RulesActivity.class).setup().get();
        String text = ((TextView) rules.findViewById(R.id.txtRules)).getText().toString();
        assertTrue(text.startsWith("Reglas"));
        assertFalse(text.contains("<b>"));

        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertTrue(privacy.txtRules.getText().toString().startsWith("Aviso de privacidad"));
    }

    @Test
    public void categoryScreenShowsTheCategory() throws Exception {
        Cathegory cat = new Cathegory(1, "Historia", "Fechas y personajes.", service.baseUrl() + "Images/historia.png");
        SelectedCathegory screen = Robolectric.buildActivity(SelectedCathegory.class,
                new Intent().putExtra("ITEM", cat)).setup().get();

        assertEquals("Historia", ((TextView) screen.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Fechas y personajes.", ((TextView) screen.findViewById(R.id.txtDescription)).getText().toString());
        ImageView icon = (ImageView) screen.findViewById(R.id.imgCathegoryIcon);
        waitFor(50, () -> icon.getDrawable() != null);
    }
}
