/*
 * Holds view and menu-item ids. Code uses them with findViewById to reach views declared in the
 * layouts of R$layout, and compares them with MenuItem.getItemId for items inflated from R$menu.
 * Because each field is a static final int, it can serve as a case label in a switch over view or
 * item ids. An id only identifies a view inside whichever hierarchy is searched.
 */
package com.oplus.persona.aiengine;

public final class R$id {
    /**
     * Action ids like this one are matched against MenuItem.getItemId in item-selection callbacks;
     * an unmatched id falls through to the caller's default handling.
     */
    public static final int action_bottom_delete = 2131296323;

    public static final int action_cancel = 2131296324;

    public static final int action_edit = 2131296328;

    public static final int action_select_all = 2131296335;

    public static final int add_memory = 2131296340;

    public static final int analyzing_container = 2131296352;

    public static final int appbar_layout = 2131296361;

    public static final int archive_label_1 = 2131296363;

    public static final int archive_label_2 = 2131296364;

    public static final int archive_label_3 = 2131296365;

    public static final int assignment = 2131296367;

    public static final int bottom_bar = 2131296387;

    public static final int bottom_layout = 2131296388;

    /**
     * findViewById searches depth first and returns the first view carrying the id. A hierarchy
     * that contains two views with this id yields only the first of them.
     */
    public static final int btn = 2131296397;

    public static final int btn_delete = 2131296401;

    public static final int btn_like = 2131296403;

    public static final int button_layout = 2131296406;

    public static final int check_selection = 2131296426;

    public static final int checkbox_password = 2131296430;

    public static final int chip_group = 2131296435;

    public static final int cl = 2131296439;

    public static final int cl_container = 2131296440;

    public static final int color_preference_header = 2131296452;

    public static final int container = 2131296461;

    public static final int coui_preference = 2131296495;

    public static final int create_memory_button = 2131296509;

    public static final int deep_thinker_layout = 2131296525;

    public static final int divider = 2131296550;

    public static final int divider_line = 2131296552;

    public static final int edittext_container = 2131296573;

    public static final int empty_text = 2131296576;

    public static final int empty_text_desc = 2131296577;

    public static final int et_input_new_memory = 2131296585;

    /**
     * As a container id, it is the target given to FragmentTransaction.add or replace. The
     * transaction fails when it executes if no view with this id exists in the activity's
     * hierarchy.
     */
    public static final int fragment_container = 2131296618;

    public static final int group_frist = 2131296629;

    public static final int header_container = 2131296635;

    public static final int img_info = 2131296654;

    public static final int img_layout = 2131296655;

    public static final int img_red_dot = 2131296656;

    public static final int impress_loading_animation = 2131296658;

    public static final int impress_loading_tip = 2131296659;

    public static final int input_count = 2131296664;

    public static final int iv_commit_multiline = 2131296674;

    public static final int iv_commit_single_line = 2131296675;

    public static final int iv_icon = 2131296678;

    public static final int iv_right_arrow = 2131296687;

    public static final int iv_tips = 2131296690;

    public static final int jump_icon_red_dot = 2131296693;

    public static final int label_group = 2131296694;

    public static final int layout_appbar = 2131296704;

    public static final int layout_persona_label = 2131296706;

    public static final int layout_title = 2131296708;

    public static final int ll_commit_content = 2131296722;

    public static final int ll_input = 2131296724;

    public static final int ll_input_blur_bg = 2131296725;

    public static final int lottie_load_empty = 2131296734;

    /**
     * findViewById returns null when the id isn't in the searched hierarchy, for example before
     * setContentView, or on a view inflated from a layout that lacks it.
     */
    public static final int main = 2131296738;

    public static final int menu_close = 2131296767;

    public static final int menu_placeholder = 2131296770;

    public static final int personal_layout = 2131296885;

    public static final int progress_view = 2131296915;

    public static final int recycler_view = 2131296928;

    public static final int recycler_view_content = 2131296929;

    public static final int rl_container = 2131296940;

    public static final int rl_input = 2131296945;

    public static final int rv_update_impress = 2131296954;

    public static final int scrollView = 2131296963;

    public static final int single_card = 2131297006;

    public static final int space = 2131297030;

    /**
     * Field names keep the case of the resource name, so code must spell this one with the same
     * mixed case.
     */
    public static final int switchWidget = 2131297066;

    public static final int text_desc = 2131297099;

    public static final int text_input_error = 2131297103;

    /**
     * Generic ids such as title and toolbar can appear in more than one layout. A lookup returns
     * the view from the hierarchy it is called on, so call it on the intended root.
     */
    public static final int title = 2131297115;

    public static final int toolbar = 2131297123;

    public static final int toolbar_bottom_sheet = 2131297124;

    public static final int toolbar_creation_progress = 2131297125;

    public static final int tv_action = 2131297140;

    public static final int tv_add_memory = 2131297141;

    public static final int tv_center = 2131297142;

    public static final int tv_close_page_tip = 2131297143;

    public static final int tv_commit_content = 2131297145;

    public static final int tv_commit_state = 2131297146;

    public static final int tv_content = 2131297147;

    public static final int tv_dimension = 2131297148;

    public static final int tv_error_tip = 2131297151;

    public static final int tv_impress_footer = 2131297154;

    public static final int tv_label = 2131297155;

    public static final int tv_memory = 2131297159;

    public static final int tv_tip = 2131297172;

    public static final int tv_tips = 2131297173;

    public static final int tv_title = 2131297174;

    /**
     * Private so the class is never instantiated.
     */
    private R$id() {}
}
