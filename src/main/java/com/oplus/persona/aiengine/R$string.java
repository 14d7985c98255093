/*
 * Holds ids of the app's text resources. Each is turned into text with getString, or handed
 * directly to views and dialogs that accept a resource id. The text returned follows the current
 * locale configuration, so one id can yield different words on different devices. getText keeps
 * styling spans that getString drops.
 */
package com.oplus.persona.aiengine;

public final class R$string {
    /**
     * Resources.getString throws Resources.NotFoundException when the id has no entry in the
     * loaded resource table.
     */
    public static final int about = 2131886108;

    public static final int add_message = 2131886113;

    public static final int agree_and_use = 2131886114;

    public static final int analysis_completed = 2131886251;

    public static final int analysis_success = 2131886252;

    public static final int app_open_persona_engine = 2131886256;

    public static final int app_persona_manage_datasource = 2131886257;

    public static final int app_persona_privacy = 2131886258;

    public static final int close_page_tip = 2131886285;

    public static final int code_dm = 2131886286;

    public static final int code_sg = 2131886287;

    public static final int code_test_dm = 2131886288;

    public static final int common_cancel = 2131886295;

    public static final int common_cancel_select_all = 2131886296;

    public static final int common_close = 2131886297;

    /**
     * TextView.setText(int) accepts these ids and resolves them itself, so no getString call is
     * needed for plain text.
     */
    public static final int common_complete = 2131886298;

    public static final int common_delete = 2131886299;

    public static final int common_edit = 2131886300;

    public static final int common_have_deleted = 2131886301;

    public static final int common_info = 2131886302;

    /**
     * Being plain ints, these ids can slip into methods that expect a number. String.valueOf(id)
     * or string concatenation prints the id's digits rather than the text, so resolve the id
     * first.
     */
    public static final int common_info_description = 2131886303;

    public static final int common_input_empty_tips = 2131886304;

    public static final int common_knowed = 2131886305;

    public static final int common_loading = 2131886306;

    public static final int common_network_fail_tips = 2131886307;

    public static final int common_network_no_tips = 2131886308;

    public static final int common_network_no_tips2 = 2131886309;

    public static final int common_network_poor_tips = 2131886310;

    public static final int common_readd = 2131886311;

    public static final int common_select_all = 2131886312;

    public static final int common_server_error_tips = 2131886313;

    public static final int common_setting = 2131886314;

    public static final int common_text_count_limit_tips = 2131886315;

    public static final int common_to_clean = 2131886316;

    public static final int common_try_again = 2131886317;

    public static final int compare_history = 2131886318;

    public static final int coui_support_value = 2131886365;

    public static final int data_source_management = 2131886383;

    public static final int data_source_management_description = 2131886384;

    public static final int datasource_aimemory = 2131886385;

    public static final int datasource_aisearch = 2131886386;

    public static final int datasource_album = 2131886387;

    public static final int datasource_calender = 2131886388;

    public static final int datasource_doc = 2131886389;

    public static final int datasource_healthy = 2131886390;

    public static final int datasource_message = 2131886391;

    public static final int datasource_note = 2131886392;

    public static final int datasource_telephone = 2131886393;

    public static final int datasource_xiaobu_assistant = 2131886394;

    public static final int deep_thinker = 2131886395;

    public static final int deep_thinker_description = 2131886396;

    public static final int detail_load_empty = 2131886399;

    public static final int dialog_enable_dt_service_message = 2131886406;

    /**
     * When a string holds format specifiers, pass its arguments through getString(id, args);
     * getString(id) alone returns the specifiers unreplaced.
     */
    public static final int dialog_enable_dt_service_message_format = 2131886407;

    public static final int dialog_enable_dt_service_privacy_link = 2131886408;

    public static final int dialog_enable_dt_service_title = 2131886409;

    public static final int dialog_turn_off_persona_warning_message = 2131886411;

    public static final int dialog_turn_off_persona_warning_title = 2131886412;

    public static final int dialog_view_personal_archive_information_message = 2131886413;

    public static final int dialog_view_personal_archive_intelligent_message = 2131886414;

    public static final int dialog_view_personal_archive_message = 2131886415;

    public static final int dialog_view_personal_archive_title = 2131886416;

    public static final int disagree = 2131886418;

    /**
     * These three are separate ids, not localized variants of one entry. The system locale does
     * not choose among them, so code has to pick the id itself.
     */
    public static final int gallery_tag_certificates_en = 2131886450;

    public static final int gallery_tag_certificates_hans = 2131886451;

    public static final int gallery_tag_certificates_hant = 2131886452;

    public static final int hello_blank_fragment = 2131886460;

    public static final int impress_dialog_user_agreement_update = 2131886466;

    public static final int impress_dialog_user_agreement_update_title = 2131886467;

    /**
     * The plain and _new variants are distinct entries, and a screen shows whichever one its code
     * passes.
     */
    public static final int impress_memory_input_tips = 2131886468;

    public static final int impress_memory_input_tips_new = 2131886469;

    public static final int impress_memory_login_fail = 2131886470;

    public static final int impress_no_impression_tips = 2131886471;

    public static final int impress_tell_xiaobu_detail = 2131886472;

    public static final int impression_add_memories = 2131886473;

    public static final int impression_ai = 2131886474;

    /**
     * The dialog title and content use separate ids; AlertDialog.Builder takes each through its
     * own setter, setTitle and setMessage, and both accept a resource id directly.
     */
    public static final int impression_confirm_delete_impress_dialog_content = 2131886475;

    public static final int impression_confirm_delete_impress_dialog_title = 2131886476;

    public static final int impression_delete_all_tips_title = 2131886477;

    public static final int impression_delete_tag_all_tips_title = 2131886478;

    public static final int impression_delete_tips = 2131886479;

    public static final int impression_delete_tips_title = 2131886480;

    public static final int impression_dont_remiand_again = 2131886481;

    public static final int impression_empty_page_content = 2131886482;

    public static final int impression_empty_page_content_new = 2131886483;

    public static final int impression_empty_page_title = 2131886484;

    public static final int impression_explain = 2131886485;

    public static final int impression_explain_rm = 2131886486;

    public static final int impression_full_tips = 2131886487;

    public static final int impression_generating_tips = 2131886488;

    public static final int impression_illegal_content_tips = 2131886489;

    public static final int impression_invalid_info_tips = 2131886490;

    public static final int impression_like = 2131886491;

    /**
     * A plain string, separate from R$plurals.impression_loading_tips_with_time; only the plurals
     * entry changes its form with a count.
     */
    public static final int impression_loading_tips = 2131886492;

    public static final int impression_parse_new_impress = 2131886493;

    public static final int impression_subtitle = 2131886494;

    /**
     * Distinct from R$plurals.impression_update_impress_tip. This entry is read with getString,
     * and that one with getQuantityString.
     */
    public static final int impression_update_impress = 2131886495;

    public static final int impression_update_impress_item_click_to_view = 2131886496;

    public static final int impression_update_impress_item_parse_tip = 2131886497;

    public static final int impression_update_nothing_tips = 2131886498;

    public static final int introduce_desc_persona = 2131886504;

    public static final int not_closed_yet = 2131886629;

    public static final int oppo_ai = 2131886645;

    public static final int other = 2131886657;

    public static final int persona_app_name = 2131886667;

    public static final int persona_datasource_title = 2131886668;

    public static final int personal_archives_description = 2131886669;

    public static final int personal_info_management = 2131886670;

    public static final int personalized_info_and_service = 2131886672;

    public static final int personalized_info_and_service_description = 2131886673;

    public static final int personalized_info_and_service_popup_message = 2131886674;

    public static final int reject_and_exit = 2131886701;

    public static final int still_to_close = 2131886738;

    public static final int tell_xiaobu = 2131886753;

    public static final int unstand_info = 2131886765;

    /**
     * Private so the class is never instantiated.
     */
    private R$string() {}
}
