/*
 * Exercises the ATM screen opened from drawer row 4 after a demo login, with the phone placed near
 * the seed's ATMs. It covers the list's distance order and search, the filter dialog's effect on
 * the list and the map, the marker panel, the show-on-map jump and the metro page, plus a search
 * or filter around leaving or recreating the screen. openAtms is each test's entry point and
 * stores the host. tapMarker fills the map field from the map fragment's callback before
 * projecting a position onto the screen, so map is only set after a tapMarker call.
 */
package ru.rennezo.beat24.atms;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.objects.Atm;
import ru.rennezo.beat24.objects.Metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ATMs from the drawer with the phone near Okhotny Ryad (seed-atms.json). */
@RunWith(AppRunner.class)
public class AtmsTest {

    /**
     * Tapping the marker at this position gives a panel of two rows before the cash-in filter and
     * one after. When focused through show-on-map, its panel reads 143 м from the phone.
     */
    private static final LatLng TVERSKAYA_4 = new LatLng(55.757712, 37.613108);
    private AppHost host;
    private GoogleMap map;

    private AtmActivity openAtms() {
        host = new AppHost().logIn("demo", "demo123", "1234");
        // The phone's position is set before the drawer row opens the screen, so the list's
        // distances and order are measured from this point.
        host.location(55.7570, 37.6150);
        host.row("list_drawer", 4);
        host.waitFor(2);
        return (AtmActivity) host.top();
    }

    private ListView list() {
        return (ListView) host.find("atms_list");
    }

    /** The map page's tab, then a tap on the marker at this position. */
    private void tapMarker(AtmActivity atms, LatLng position) {
        // The indicator is tapped first so the map page is the one shown before its map fragment
        // is looked up by the map id.
        host.tap("atm_indicator");
        ((SupportMapFragment) atms.adapter.getItem(1).getChildFragmentManager().findFragmentById(host.id("map")))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                    }
                });
        // getMapAsync hands the map over through the callback, so this wait is what lets map be
        // set before the projection on the next line reads it.
        host.waitFor(0.1);
        Point p = map.getProjection().toScreenLocation(position);
        // The point 10 px above the projected position is tapped, where the marker's icon is drawn
        // above its anchor.
        host.tap("map", p.x, p.y - 10);
    }

    private int panelRows() {
        // Counts the rows in the panel that opens for the tapped marker.
        return ((ViewGroup) host.find("atm_list_container")).getChildCount();
    }

    @Test
    public void nearestAtmsComeInDistanceOrderAndSearchFindsOne() {
        openAtms();
        assertEquals(17, list().getCount());
        // Compares each row with the one before it, so 17 rows give 16 checks that the distance
        // never decreases.
        for (int i = 1; i < list().getCount(); i++) {
            assertTrue(((Atm) list().getItemAtPosition(i - 1)).distance <= ((Atm) list().getItemAtPosition(i)).distance);
        }
        // The first row's range is written in kilometres with a comma and three decimals.
        assertEquals("0,142 км", ((TextView) list().getChildAt(0).findViewById(host.id("textViewRange"))).getText().toString());
        host.type("android:search_src_text", "Пятницкая");
        host.waitFor(1);
        assertEquals(1, list().getCount());
        assertEquals("ул. Пятницкая, 25", ((Atm) list().getItemAtPosition(0)).address);
    }

    @Test
    public void theFilterNarrowsTheListAndTheMap() {
        AtmActivity atms = openAtms();
        tapMarker(atms, TVERSKAYA_4);
        assertEquals(2, panelRows());
        host.menu("filter");
        host.click("checkboxCashIn");
        host.dialog(android.content.DialogInterface.BUTTON_POSITIVE);
        host.waitFor(2);
        tapMarker(atms, TVERSKAYA_4);
        assertEquals(1, panelRows());
        assertEquals(9, list().getCount());
    }

    @Test
    public void theMapShowsMarkersAroundThePhoneAndAMarkersPanel() {
        AtmActivity atms = openAtms();
        tapMarker(atms, new LatLng(55.760803, 37.619322));
        assertEquals(View.VISIBLE, host.find("info").getVisibility());
        assertEquals("ул. Петровка, 2", ((TextView) host.find("textView20")).getText().toString());
        assertEquals(1, panelRows());
        host.click("textView26");
        assertTrue(host.external().toString(), host.external().get(0).contains("VIEW dat=google.navigation:"));
    }

    @Test
    public void showOnMapFocusesTheAtmAndItsPanelMeasuresFromThePhone() {
        AtmActivity atms = openAtms();
        host.row("atms_list", 0);
        host.click("button3");
        host.waitFor(1);
        assertEquals(1, atms.pager.getCurrentItem());
        tapMarker(atms, TVERSKAYA_4);
        assertEquals(19f, map.getCameraPosition().zoom, 0);
        assertEquals("ул. Тверская, 4", ((TextView) host.find("textView20")).getText().toString());
        assertEquals("143 м", ((TextView) host.find("textView21")).getText().toString());
    }

    @Test
    public void theMetroPageListsStationsAndAStationsAtmsAfterASearch() {
        AtmActivity atms = openAtms();
        // Tapping at five sixths of the indicator's width hits the middle of the last of three
        // equal parts, the page fetched below as item 2.
        host.tap("atm_indicator", host.find("atm_indicator").getWidth() * 5 / 6f, 10);
        View page = atms.adapter.getItem(2).getView();
        ExpandableListAdapter stations = ((android.widget.ExpandableListView) host.find("metro_expandablelist")).getExpandableListAdapter();
        assertEquals(13, stations.getGroupCount());
        TextView search = (TextView) page.findViewById(host.id("android:search_src_text"));
        search.setText("Пушк");
        // The half-second wait lets the delayed station search run before the group count is read.
        host.waitFor(0.5);
        assertEquals(1, stations.getGroupCount());
        // Clearing the query brings back all 13 stations, so group 5 is the station checked next.
        search.setText("");
        host.waitFor(0.5);
        host.row("metro_expandablelist", 5);
        host.waitFor(1);
        assertEquals("Охотный Ряд", ((Metro) stations.getGroup(5)).name);
        // After row 5 is opened, the station shows its 3 ATMs, and one of them reads 156 м from
        // the phone.
        assertEquals(3, stations.getChildrenCount(5));
        assertTrue(host.texts().toString(), host.texts().contains("156 м"));
    }

    @Test
    public void leavingJustAfterTypingASearchRunsNoSearchOnTheClosedScreen() {
        openAtms();
        ((android.widget.SearchView) host.find("atms_searchView")).setQuery("Пят", false);
        host.top().onBackPressed(); // within the half second before the search runs
        // The one-second wait outlasts the half-second delay, so a search still pending would fire
        // here. The test requires that the main menu ends up on top.
        host.waitFor(1);
        assertEquals(ru.rennezo.beat24.MainMenuActivity.class, host.top().getClass());
    }

    @Test
    public void aFilterAppliedAfterTheScreenIsRecreatedNarrowsTheList() {
        // The screen is recreated before the filter is used, and the filter must still narrow the
        // new screen's list from 17 to 9.
        openAtms().recreate();
        host.waitFor(2);
        host.menu("filter");
        host.click("checkboxCashIn");
        host.dialog(android.content.DialogInterface.BUTTON_POSITIVE);
        host.waitFor(2);
        assertEquals(9, list().getCount());
    }
}
