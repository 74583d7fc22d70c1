/*
 * Tests how the library list page is set up. It covers the licence refusal, one tab per permitted
 * enabled library sorted by name, the create-org common filter, switching tabs, toolbar
 * visibility, the directory tree, and refresh after the libraries change. setUp gives every grant
 * and adds custom library Alpha with number A. Some tests rebuild the fixture with fewer grants to
 * see which tabs and nodes drop out.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import static kd.pmgt.pmdc.formplugin.doclib.DocLibFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.container.Tab;
import kd.bos.mvc.Launcher;

/** Jobs 27 to 33 and 37: the licence check, the library tabs, the org filter, the tree. */
public class DocLibListTabsTest {
    private DocLibFixture f;
    private DynamicObject alpha;

    @Before
    public void setUp() {
        f = new DocLibFixture();
        f.grantAll();
        alpha = f.customLib("A", "Alpha");
    }

    /**
     * Tab keys and page-cache entries hold pks as text, so comparisons use the string form.
     */
    private static String pk(DynamicObject record) {
        return String.valueOf(record.getPkValue());
    }

    /**
     * Null children become an empty list, so a node without children compares equal to an empty
     * expectation.
     */
    private static List<String> texts(List<TreeNode> nodes) {
        return nodes == null ? Collections.emptyList() : nodes.stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    public void job27OpeningIsRefusedByTheLicence() {
        // Shown straight through Launcher.show, the page is cancelled with the licence message and
        // a bos_licensenotice form, and builds no tabs or rows.
        Launcher view = Launcher.show(param());
        assertFalse(view.isOpened());
        assertEquals("No licence for pmdc_docitem.", view.getCancelMessage());
        assertEquals("bos_licensenotice", view.getCancelFormShowParameter().getFormId());
        assertTrue(view.getChildren().isEmpty());
        assertNull(view.getListRows());
    }

    @Test
    public void job28TabsFollowThePermissions() {
        // Gamma is authorised to the user, and Beta is reached through its use org. Disabled has
        // enable "0", and Elsewhere is authorised only to org O2; both must be left out.
        DynamicObject byUser = authorize(f.lib("U", "Gamma"), "authuserentry", "authuserid", f.user);
        DynamicObject byUseOrg = f.lib("S", "Beta", "useorg", f.org);
        f.customLib("X", "Disabled", "enable", "0");
        authorize(f.lib("E", "Elsewhere"), "authorizedorgentry", "authorgid", f.org("O2"));
        // The original library comes first, then the others sorted by name: Alpha, Beta, Gamma.
        assertEquals(Arrays.asList(pk(f.original), pk(alpha), pk(byUseOrg), pk(byUser)), tabPks(open()));

        // A fixture without grants shows only the library authorised to the user directly, neither
        // the original library nor Alpha.
        f = new DocLibFixture();
        f.customLib("A", "Alpha");
        byUser = authorize(f.lib("U", "Gamma"), "authuserentry", "authuserid", f.user);
        assertEquals(Collections.singletonList(pk(byUser)), tabPks(open()));
    }

    @Test
    public void job29TabsAreBuiltSortedByName() {
        DynamicObject zeta = f.customLib("Z", "Zeta");
        f.customLib("B", "Beta");
        Launcher view = open();
        assertTrue(view.isVisible("tabap"));
        List<Launcher> pages = view.getChildren();
        assertEquals(Arrays.asList("Original", "Alpha", "Beta", "Zeta"), pages.stream().map(p -> p.getFormShowParameter().getCaption()).collect(Collectors.toList()));
        Launcher last = pages.get(3);
        // Each tab page is a pmdc_emptylist form that carries its library number as tabKey.
        assertEquals("pmdc_emptylist", last.getFormShowParameter().getFormId());
        assertEquals("Z", last.getFormShowParameter().getCustomParam("tabKey"));
        // A page id is the library pk, "#" and 16 more characters.
        assertTrue(last.getPageId().matches(pk(zeta) + "#.{16}"));
        // The page cache keeps all four permitted library pks joined by commas.
        assertEquals(4, view.getPageCache().get("haspermdoclibnamepks").split(",").length);

        // When opened by pmdc_collectmanage, no tab pages are built.
        assertTrue(open("openby", "pmdc_collectmanage").getChildren().isEmpty());
    }

    @Test
    public void job30OrgFilterOffersThePermittedOrgs() {
        long other = f.org("O2");
        f.org("O3");
        f.grant("pmdc_docitem", VIEW_PERM, other);
        Launcher view = open();
        CommonFilterColumn column = view.getControl("commonfilter_createorg");
        // O3 has no item view grant, so only the user's org and O2 are offered, in that order.
        assertEquals(Arrays.asList(String.valueOf(f.org), String.valueOf(other)),
                column.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals(String.valueOf(f.org), column.getDefaultValue());
        assertEquals(Arrays.asList(f.org, other), rows(view.showFilterF7("commonfilter_createorg")));
    }

    @Test
    public void job31SwitchingTabsShowsThatLibrary() {
        DynamicObject dir = f.dir(alpha, null, "C1", null);
        DynamicObject item = f.item(dir, "2", "a1");
        Launcher view = open();
        activeTab(view, alpha);
        // The active tab is stored both in the page cache and in the shared sessionless cache
        // under DocLibList:currentTabId.
        assertEquals(pk(alpha), view.getPageCache().get("currentpagetabid"));
        assertEquals(pk(alpha), CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get("DocLibList:currentTabId"));
        assertTrue(view.getPageCache().get("needActiveTab").startsWith(pk(alpha) + "#"));
        // Custom tabs hide the three collect buttons and show new and delete.
        assertFalse(view.isVisible("tblcollect") || view.isVisible("tblcollectrecord") || view.isVisible("tblclearcollectrecord"));
        assertTrue(view.isVisible("tblnew") && view.isVisible("tbldelete"));
        // Switching tabs resets the tree to the root and loads Alpha's directories and items.
        assertEquals(Launcher.ROOT_ID, view.getTreeModel().getCurrentNodeId());
        assertEquals(Collections.singletonList("DC1(C1)"), texts(view.getTreeModel().getRoot().getChildren()));
        assertEquals(Collections.singletonList(item.getPkValue()), rows(view));

        activeTab(view, f.original);
        assertTrue(view.isVisible("tblcollect") && !view.isVisible("tblnew"));
        // Back on the original tab, collect shows again, new hides, and no rows show because the
        // original library has no items here.
        assertTrue(rows(view).isEmpty());
    }

    @Test
    public void job32ToolbarsAndButtonsOnBind() {
        Launcher view = open();
        assertFalse(view.isVisible("flexpanelap4"));
        assertTrue(view.isVisible("flexpanelap3") && view.isVisible("flexpanelap"));
        // On bind the original tab hides new and delete and shows download and collect.
        assertFalse(view.isVisible("tblnew") || view.isVisible("tbldelete"));
        assertTrue(view.isVisible("tbldownload") && view.isVisible("tblcollect"));
        activeTab(view, alpha);
        view.invokeOperation("refresh");
        assertTrue(((Tab) view.getControl("tabap")).getCurrentTab().startsWith(pk(alpha) + "#"));
        assertTrue(view.isVisible("tblnew") && view.isVisible("tbldelete"));

        Launcher embedded = open("showtoolbar", "false");
        // As an embedded picker the two toolbar panels are hidden and flexpanelap4 is shown
        // instead.
        assertFalse(embedded.isVisible("flexpanelap3") || embedded.isVisible("flexpanelap"));
        assertTrue(embedded.isVisible("flexpanelap4"));
    }

    @Test
    public void job33TreeHoldsTheCurrentLibrarysDirectoriesByNumber() {
        DynamicObject second = f.dir(f.original, null, "P2", "cloud");
        f.dir(f.original, second, "biz_demobill", "bill");
        f.dir(f.original, null, "P1", "cloud");
        f.dir(alpha, null, "C1", null);
        Launcher view = open();
        List<TreeNode> top = view.getTreeModel().getRoot().getChildren();
        // Top nodes are sorted by number, so P1 comes before P2 though P2 was made first.
        assertEquals(Arrays.asList("DP1(P1)", "DP2(P2)"), texts(top));
        assertEquals(Collections.singletonList("Dbiz_demobill(biz_demobill)"), texts(top.get(1).getChildren()));
        // Each node carries its directory record as data.
        assertEquals("P2", ((DynamicObject) top.get(1).getData()).getString("number"));
        activeTab(view, alpha);
        assertEquals(Collections.singletonList("DC1(C1)"), texts(view.getTreeModel().getRoot().getChildren()));

        f = new DocLibFixture();
        // Without the original-directory permission, the tree and rows come from Alpha, the first
        // tab left.
        f.grant("pmdc_doclibname", VIEW_PERM, f.org);
        f.grant("pmdc_docitem", VIEW_PERM, f.org);
        f.dir(f.original, null, "P1", "cloud");
        DynamicObject item = f.item(f.dir(f.customLib("A", "Alpha"), null, "C1", null), "2", "a1");
        view = open();
        assertEquals(Collections.singletonList("DC1(C1)"), texts(view.getTreeModel().getRoot().getChildren()));
        assertEquals(Collections.singletonList(item.getPkValue()), rows(view));
    }

    @Test
    public void job37RefreshComparesThePermittedLibrariesAgain() {
        f.dir(alpha, null, "C1", null);
        Launcher view = open();
        activeTab(view, alpha);
        view.invokeOperation("refresh");
        // With the libraries unchanged, refresh shows no tip and keeps alreadyinittab "true".
        assertTrue(view.getNotifications().isEmpty());
        assertEquals("true", view.getPageCache().get("alreadyinittab"));

        f.customLib("B", "Beta");
        view.invokeOperation("refresh");
        // After library Beta is added, refresh reports the change with a tip and marks the tabs
        // for rebuilding.
        assertTrue(lastTip(view).startsWith("tip:\u8d44\u6599\u5e93\u6709\u53d8\u52a8"));
        assertEquals("false", view.getPageCache().get("alreadyinittab"));
        assertEquals(2, tabPks(view).size());
        // The current tab and its tree stay on Alpha after the rebuild.
        assertEquals(pk(alpha), view.getPageCache().get("currentpagetabid"));
        assertEquals(Collections.singletonList("DC1(C1)"), texts(view.getTreeModel().getRoot().getChildren()));
    }
}
