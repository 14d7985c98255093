/*
 * Maps string names to int resource ids in a final class whose only constructor is private, so it
 * is used purely through its static fields. Fields with a value in the declaration are
 * compile-time constants, so code that reads them gets the number built in and sees a change only
 * after it is itself recompiled. The others are blank finals filled once by the static block, so
 * each read goes through this class at run time and the first such read initializes it. Values
 * rise in the same order as the field names sort, for example add_desktop_shortcuts 2131886109
 * followed by add_desktop_shortcuts_des_all 2131886110.
 */
package com.oplus.oss;

public final class R$string {
  /**
   * add_desktop_shortcuts is a constant expression and can be a switch case label; its three _des_
   * variants below come from the static block and cannot, because a case label needs a constant.
   */
  public static final int add_desktop_shortcuts = 2131886109;

  public static final int add_desktop_shortcuts_des_all;

  public static final int add_desktop_shortcuts_des_breeno;

  public static final int add_desktop_shortcuts_des_memory;

  public static final int agree_uses;

  public static final int ai;

  /**
   * The ai_ask_ fields mix both kinds without breaking the numbering: 2131886117 to 2131886119 are
   * inline, 2131886120 and 2131886121 are blank finals, and 2131886122 and 2131886123 are inline
   * again.
   */
  public static final int ai_ask_additional_questions = 2131886117;

  public static final int ai_ask_close_desc = 2131886118;

  public static final int ai_ask_close_title = 2131886119;

  public static final int ai_ask_collect_personal_information;

  public static final int ai_ask_remain_close;

  public static final int ai_ask_see_detail = 2131886122;

  public static final int ai_ask_setting_desc = 2131886123;

  public static final int ai_ask_third_party_information;

  /**
   * The three user_notice_update fields run 2131886125 to 2131886127 and are all inline, so
   * changing any of them means recompiling every class that reads it, not just this one.
   */
  public static final int ai_ask_user_notice_update_des1 = 2131886125;

  public static final int ai_ask_user_notice_update_des2 = 2131886126;

  public static final int ai_ask_user_notice_update_title = 2131886127;

  public static final int ai_calendar_name;

  public static final int ai_calendar_name_sentence;

  public static final int ai_cancel;

  public static final int ai_close;

  public static final int ai_create_index_analysis_later;

  public static final int ai_create_index_analysis_now;

  public static final int ai_create_index_can_use;

  /**
   * In the ai_create_index_ group only complete, in_progress, load_too_high, low_battery and
   * temperature_too_high are inline (2131886135, 2131886139 to 2131886141, 2131886144); the other
   * seven get their values in the static block.
   */
  public static final int ai_create_index_complete = 2131886135;

  public static final int ai_create_index_content;

  public static final int ai_create_index_fail_title;

  public static final int ai_create_index_ignore;

  public static final int ai_create_index_in_progress = 2131886139;

  public static final int ai_create_index_load_too_high = 2131886140;

  public static final int ai_create_index_low_battery = 2131886141;

  public static final int ai_create_index_low_storage_space;

  public static final int ai_create_index_memory_management;

  public static final int ai_create_index_temperature_too_high = 2131886144;

  public static final int ai_create_index_title;

  public static final int ai_document_name;

  public static final int ai_document_name_sentence;

  public static final int ai_download;

  /**
   * The four ai_enhancement_service_ fields alternate kinds: close (2131886149) and data_source
   * (2131886151) are blank finals, content (2131886150) and title (2131886152) are inline.
   */
  public static final int ai_enhancement_service_close;

  public static final int ai_enhancement_service_content = 2131886150;

  public static final int ai_enhancement_service_data_source;

  public static final int ai_enhancement_service_title = 2131886152;

  public static final int ai_file_name;

  /**
   * Ids follow text order, not the numeric suffix: res10 to res15 hold 2131886155 to 2131886160
   * and res3 to res9 hold 2131886161 to 2131886167, so a suffix number cannot be turned into an id
   * by adding an offset.
   */
  public static final int ai_footer_tip_gallery;

  public static final int ai_footer_tip_res10;

  public static final int ai_footer_tip_res11;

  public static final int ai_footer_tip_res12;

  public static final int ai_footer_tip_res13;

  public static final int ai_footer_tip_res14;

  public static final int ai_footer_tip_res15;

  public static final int ai_footer_tip_res3;

  public static final int ai_footer_tip_res4;

  public static final int ai_footer_tip_res5;

  public static final int ai_footer_tip_res6;

  public static final int ai_footer_tip_res7;

  public static final int ai_footer_tip_res8;

  public static final int ai_footer_tip_res9;

  /**
   * ai_memory_name (2131886168) is inline and sits between ai_footer_tip_res9 (2131886167) and
   * ai_model_download_terms_complete (2131886169).
   */
  public static final int ai_memory_name = 2131886168;

  public static final int ai_model_download_terms_complete;

  public static final int ai_model_download_terms_description;

  public static final int ai_model_download_terms_download_retry;

  public static final int ai_model_download_terms_downloading;

  public static final int ai_model_download_terms_install_retry;

  /**
   * In the ai_model_download_terms_ group only progress (2131886174) and update_complete
   * (2131886176) are inline; complete, description, the two retry fields, downloading and title
   * are blank finals.
   */
  public static final int ai_model_download_terms_progress = 2131886174;

  public static final int ai_model_download_terms_title;

  public static final int ai_model_download_terms_update_complete = 2131886176;

  public static final int ai_model_update;

  public static final int ai_no_search_result;

  public static final int ai_note_name;

  public static final int ai_note_name_sentence;

  public static final int ai_on;

  public static final int ai_open;

  public static final int ai_personal_information_policy;

  public static final int ai_photo_name;

  public static final int ai_photo_name_sentence;

  /**
   * The five ai_revoke_ fields are consecutive inline constants, 2131886186 to 2131886190.
   */
  public static final int ai_revoke_and_exit = 2131886186;

  public static final int ai_revoke_privacy_policy_content = 2131886187;

  public static final int ai_revoke_privacy_policy_desc = 2131886188;

  public static final int ai_revoke_privacy_policy_more = 2131886189;

  public static final int ai_revoke_privacy_policy_title = 2131886190;

  /**
   * Plain ai_search (2131886191) is a blank final, while the four fields after it, 2131886192 to
   * 2131886195, are inline.
   */
  public static final int ai_search;

  public static final int ai_search_desc_export = 2131886192;

  public static final int ai_search_footer_desc_export = 2131886193;

  public static final int ai_search_footer_tip = 2131886194;

  public static final int ai_search_footer_tip_export = 2131886195;

  public static final int ai_search_guide_tip2;

  public static final int ai_search_guide_tip3;

  public static final int ai_search_guide_tip4;

  public static final int ai_search_introduce;

  /**
   * ai_search_introduce (2131886199) is a blank final but ai_search_introduce_export (2131886200)
   * is inline, so the pair differs in whether a changed value reaches callers without recompiling
   * them.
   */
  public static final int ai_search_introduce_export = 2131886200;

  public static final int ai_search_no_prefer_result;

  public static final int ai_search_result;

  public static final int ai_search_summary;

  /**
   * ai_search_support_app_hint (2131886204) is the only inline field between ai_search_summary
   * (2131886203) and ai_search_switch_content (2131886205).
   */
  public static final int ai_search_support_app_hint = 2131886204;

  public static final int ai_search_switch_content;

  public static final int ai_search_switch_notice;

  public static final int ai_search_switch_summary;

  public static final int ai_setting_search_keyword;

  public static final int ai_settings_name;

  public static final int ai_settings_name_sentence;

  public static final int ai_ssl_invalid_result;

  /**
   * From ai_storage_of_memory to ai_todo_name_sentence the kinds alternate: 2131886212 and
   * 2131886213 inline, 2131886214 blank, 2131886215 inline, 2131886216 blank.
   */
  public static final int ai_storage_of_memory = 2131886212;

  public static final int ai_temporarily_skip_revoke = 2131886213;

  public static final int ai_temporarily_skip_unregister;

  public static final int ai_todo_name = 2131886215;

  public static final int ai_todo_name_sentence;

  public static final int ai_unregister_app_data_dialog_msg_logged_out;

  public static final int ai_unregister_app_data_dialog_msg_logged_out_super_breeno;

  public static final int ai_unregister_app_data_failure;

  /**
   * Of the six ai_unregister_ fields only ai_unregister_app_data_summary (2131886220) is inline;
   * the rest, 2131886217 to 2131886219, 2131886221 and 2131886222, come from the static block.
   */
  public static final int ai_unregister_app_data_summary = 2131886220;

  public static final int ai_unregister_app_data_title;

  public static final int ai_unregister_confirm;

  public static final int ai_update_index_complete;

  public static final int ai_update_index_fail;

  public static final int ai_update_index_low_battery;

  public static final int ai_update_index_low_battery1;

  public static final int ai_update_index_low_memory;

  public static final int ai_update_index_now;

  public static final int ai_update_index_progress;

  /**
   * As with the footer tips, the res fields are ordered by name: res1 2131886230, res2 2131886231
   * (inline), res3 2131886232, then res_gallery 2131886233 (inline).
   */
  public static final int ai_update_index_res1;

  public static final int ai_update_index_res2 = 2131886231;

  public static final int ai_update_index_res3;

  public static final int ai_update_index_res_gallery = 2131886233;

  public static final int ai_update_index_retry;

  public static final int ai_update_index_temperature_too_high;

  public static final int ai_update_index_title;

  public static final int ai_user_notice;

  public static final int ai_user_protocol;

  /**
   * This field (2131886239) is inline while its _simple variant (2131886240) is a blank final.
   */
  public static final int ai_xiaobu_privacy_notice = 2131886239;

  public static final int ai_xiaobu_privacy_notice_simple;

  /**
   * The aiunit_model_download_terms_ fields repeat six of the ai_model_download_terms_ suffixes,
   * without progress and update_complete, and all six are blank finals numbered 2131886241 to
   * 2131886246.
   */
  public static final int aiunit_model_download_terms_complete;

  public static final int aiunit_model_download_terms_description;

  public static final int aiunit_model_download_terms_download_retry;

  public static final int aiunit_model_download_terms_downloading;

  public static final int aiunit_model_download_terms_install_retry;

  public static final int aiunit_model_download_terms_title;

  public static final int allow;

  public static final int allow_access_network;

  public static final int allow_manage_external_storage_content;

  public static final int allow_manage_external_storage_title;

  /**
   * app_code (2131886254) is inline but app_name (2131886255) is read from this class at run time,
   * so a switch over string ids can have a case for app_code but not for app_name.
   */
  public static final int app_code = 2131886254;

  public static final int app_name;

  public static final int auxiliary_function = 2131886260;

  public static final int cancel;

  public static final int check_app_for_details;

  public static final int create_index_complete_content;

  public static final int create_index_complete_title;

  public static final int create_index_fail_ignore;

  /**
   * The create_index_fail_ group follows the inline pattern of the ai_create_index_ fail reasons:
   * load_too_high, low_battery and temperature_too_high are inline (2131886373, 2131886374,
   * 2131886377), and low_storage_space, memory_management, ignore and title are blank finals.
   */
  public static final int create_index_fail_load_too_high = 2131886373;

  public static final int create_index_fail_low_battery = 2131886374;

  public static final int create_index_fail_low_storage_space;

  public static final int create_index_fail_memory_management;

  public static final int create_index_fail_temperature_too_high = 2131886377;

  public static final int create_index_fail_title;

  public static final int create_index_progress_content;

  public static final int create_index_progress_title;

  public static final int create_index_toast_in_progress;

  public static final int create_index_toast_incomplete;

  public static final int dialog_create_index_analysis_later;

  public static final int dialog_create_index_analysis_now;

  public static final int dialog_create_index_content;

  public static final int dialog_create_index_new_model;

  public static final int dialog_create_index_title;

  public static final int disagree;

  public static final int download_privacy_policy_toast;

  public static final int exit;

  public static final int file_deleted;

  /**
   * font_medium and the two forbidden_ability_ fields are consecutive inline constants, 2131886443
   * to 2131886445.
   */
  public static final int font_medium = 2131886443;

  public static final int forbidden_ability_domestic = 2131886444;

  public static final int forbidden_ability_export = 2131886445;

  /**
   * The image_video pair (2131886446, 2131886447) are blank finals, while the storage pair right
   * after them (2131886448, 2131886449) are inline.
   */
  public static final int gallery_permission_image_video_content;

  public static final int gallery_permission_image_video_title;

  public static final int gallery_permission_storage_content = 2131886448;

  public static final int gallery_permission_storage_title = 2131886449;

  public static final int guide_page_agreement_guide_agree;

  public static final int heytap_account_privacy_policy;

  public static final int home_loading = 2131886463;

  public static final int image_deleted;

  public static final int init_ai_search;

  public static final int init_ai_search_complete;

  public static final int init_ai_search_progress;

  /**
   * more (2131886561) is numbered just before more_information (2131886562) because a name that is
   * a prefix of another sorts first.
   */
  public static final int more = 2131886561;

  public static final int more_information = 2131886562;

  public static final int msg_ai_ask_close;

  public static final int no_app_use;

  /**
   * In this group address, company, company_info, contact, postcode and user_protocol_company are
   * inline (2131886631 to 2131886633, 2131886635, 2131886638, 2131886640); every field ending in
   * _export is a blank final.
   */
  public static final int oneplus_privacy_policy_address = 2131886631;

  public static final int oneplus_privacy_policy_company = 2131886632;

  public static final int oneplus_privacy_policy_company_info = 2131886633;

  public static final int oneplus_privacy_policy_company_info_export;

  public static final int oneplus_privacy_policy_contact = 2131886635;

  public static final int oneplus_privacy_policy_contact_export;

  public static final int oneplus_privacy_policy_content_usa_export;

  public static final int oneplus_privacy_policy_postcode = 2131886638;

  public static final int oneplus_privacy_policy_title_usa_export;

  public static final int oneplus_user_protocol_company = 2131886640;

  public static final int oneplus_user_protocol_company_export;

  public static final int oneplus_user_protocol_contact_export;

  public static final int open_source_license = 2131886643;

  public static final int oplus_permission_key = 2131886644;

  /**
   * Unlike the group above, all eleven fields with this prefix are blank finals, numbered
   * 2131886646 through 2131886656 with no gaps.
   */
  public static final int oppo_privacy_policy_address;

  public static final int oppo_privacy_policy_company;

  public static final int oppo_privacy_policy_company_info;

  public static final int oppo_privacy_policy_company_info_export;

  public static final int oppo_privacy_policy_contact;

  public static final int oppo_privacy_policy_contact_export;

  public static final int oppo_privacy_policy_postcode;

  public static final int oppo_user_protocol_company;

  public static final int oppo_user_protocol_company_export;

  public static final int oppo_user_protocol_contact;

  public static final int oppo_user_protocol_contact_export;

  /**
   * The four permission_ fields are consecutive inline constants, 2131886663 to 2131886666.
   */
  public static final int permission_description = 2131886663;

  public static final int permission_dialog_content = 2131886664;

  public static final int permission_dialog_title = 2131886665;

  public static final int permission_label = 2131886666;

  public static final int personal_information_policy;

  public static final int privacy;

  public static final int privacy_note_search_permission_disagree;

  public static final int privacy_policy;

  /**
   * The three privacy_policy_ time fields are blank finals, 2131886683 to 2131886685.
   */
  public static final int privacy_policy_create_time;

  public static final int privacy_policy_create_time_export;

  public static final int privacy_policy_update_time_export;

  /**
   * The same eleven suffixes recur under this prefix, again all blank finals, numbered 2131886687
   * to 2131886697.
   */
  public static final int realme_privacy_policy_address;

  public static final int realme_privacy_policy_company;

  public static final int realme_privacy_policy_company_info;

  public static final int realme_privacy_policy_company_info_export;

  public static final int realme_privacy_policy_contact;

  public static final int realme_privacy_policy_contact_export;

  public static final int realme_privacy_policy_postcode;

  public static final int realme_user_protocol_company;

  public static final int realme_user_protocol_company_export;

  public static final int realme_user_protocol_contact;

  public static final int realme_user_protocol_contact_export;

  public static final int reject;

  public static final int search_about;

  public static final int search_breadcrumb_connector;

  public static final int search_desc;

  /**
   * search_summary (2131886721) is inline although search_desc just before it (2131886719) is a
   * blank final.
   */
  public static final int search_summary = 2131886721;

  public static final int search_support_lang_domestic;

  public static final int search_support_lang_export;

  /**
   * Among the search_tip_ fields the two scope ids (2131886724, 2131886725) and
   * search_tip_support_lang_export (2131886728) are inline; the two _domestic lang fields
   * (2131886726, 2131886727) come from the static block.
   */
  public static final int search_tip_scope_domestic = 2131886724;

  public static final int search_tip_scope_export = 2131886725;

  public static final int search_tip_search_lang_domestic;

  public static final int search_tip_support_lang_domestic;

  public static final int search_tip_support_lang_export = 2131886728;

  public static final int sell_mode_close_notice;

  public static final int setting;

  public static final int setting_now;

  public static final int super_breeno;

  public static final int super_breeno_statement_detail;

  public static final int super_breeno_statement_phone;

  public static final int super_breeno_statement_tablet;

  public static final int super_breeno_welcome;

  public static final int title_ai_ask_close;

  /**
   * The wlan pair are consecutive inline constants, 2131886762 and 2131886763.
   */
  public static final int turn_on_auto_updates_wlan = 2131886762;

  public static final int turn_on_auto_updates_wlan_des = 2131886763;

  public static final int user_protocol;

  public static final int user_protocol_reading_notice;

  public static final int user_protocol_reading_notice_export;

  public static final int user_protocol_update_date;

  public static final int user_protocol_update_date_export;

  public static final int version_code;

  /**
   * welcome_to_use holds the highest value in this class, 2131886782.
   */
  public static final int welcome_to_use = 2131886782;

  static {
    // Each blank final above receives exactly one assignment here; the class does not compile if
    // one is missing or repeated, so a new declared-only field needs a line here as well.
    add_desktop_shortcuts_des_all = 2131886110;
    add_desktop_shortcuts_des_breeno = 2131886111;
    add_desktop_shortcuts_des_memory = 2131886112;
    agree_uses = 2131886115;
    ai = 2131886116;
    ai_ask_collect_personal_information = 2131886120;
    ai_ask_remain_close = 2131886121;
    ai_ask_third_party_information = 2131886124;
    ai_calendar_name = 2131886128;
    ai_calendar_name_sentence = 2131886129;
    ai_cancel = 2131886130;
    ai_close = 2131886131;
    ai_create_index_analysis_later = 2131886132;
    ai_create_index_analysis_now = 2131886133;
    ai_create_index_can_use = 2131886134;
    ai_create_index_content = 2131886136;
    ai_create_index_fail_title = 2131886137;
    ai_create_index_ignore = 2131886138;
    ai_create_index_low_storage_space = 2131886142;
    ai_create_index_memory_management = 2131886143;
    ai_create_index_title = 2131886145;
    ai_document_name = 2131886146;
    ai_document_name_sentence = 2131886147;
    ai_download = 2131886148;
    ai_enhancement_service_close = 2131886149;
    ai_enhancement_service_data_source = 2131886151;
    ai_file_name = 2131886153;
    ai_footer_tip_gallery = 2131886154;
    ai_footer_tip_res10 = 2131886155;
    ai_footer_tip_res11 = 2131886156;
    ai_footer_tip_res12 = 2131886157;
    ai_footer_tip_res13 = 2131886158;
    ai_footer_tip_res14 = 2131886159;
    ai_footer_tip_res15 = 2131886160;
    ai_footer_tip_res3 = 2131886161;
    ai_footer_tip_res4 = 2131886162;
    ai_footer_tip_res5 = 2131886163;
    ai_footer_tip_res6 = 2131886164;
    ai_footer_tip_res7 = 2131886165;
    ai_footer_tip_res8 = 2131886166;
    ai_footer_tip_res9 = 2131886167;
    ai_model_download_terms_complete = 2131886169;
    ai_model_download_terms_description = 2131886170;
    ai_model_download_terms_download_retry = 2131886171;
    ai_model_download_terms_downloading = 2131886172;
    ai_model_download_terms_install_retry = 2131886173;
    ai_model_download_terms_title = 2131886175;
    ai_model_update = 2131886177;
    ai_no_search_result = 2131886178;
    ai_note_name = 2131886179;
    ai_note_name_sentence = 2131886180;
    ai_on = 2131886181;
    ai_open = 2131886182;
    ai_personal_information_policy = 2131886183;
    ai_photo_name = 2131886184;
    ai_photo_name_sentence = 2131886185;
    ai_search = 2131886191;
    ai_search_guide_tip2 = 2131886196;
    ai_search_guide_tip3 = 2131886197;
    ai_search_guide_tip4 = 2131886198;
    ai_search_introduce = 2131886199;
    ai_search_no_prefer_result = 2131886201;
    ai_search_result = 2131886202;
    ai_search_summary = 2131886203;
    ai_search_switch_content = 2131886205;
    ai_search_switch_notice = 2131886206;
    ai_search_switch_summary = 2131886207;
    ai_setting_search_keyword = 2131886208;
    ai_settings_name = 2131886209;
    ai_settings_name_sentence = 2131886210;
    ai_ssl_invalid_result = 2131886211;
    ai_temporarily_skip_unregister = 2131886214;
    ai_todo_name_sentence = 2131886216;
    ai_unregister_app_data_dialog_msg_logged_out = 2131886217;
    ai_unregister_app_data_dialog_msg_logged_out_super_breeno = 2131886218;
    ai_unregister_app_data_failure = 2131886219;
    ai_unregister_app_data_title = 2131886221;
    ai_unregister_confirm = 2131886222;
    ai_update_index_complete = 2131886223;
    ai_update_index_fail = 2131886224;
    ai_update_index_low_battery = 2131886225;
    ai_update_index_low_battery1 = 2131886226;
    ai_update_index_low_memory = 2131886227;
    ai_update_index_now = 2131886228;
    ai_update_index_progress = 2131886229;
    ai_update_index_res1 = 2131886230;
    ai_update_index_res3 = 2131886232;
    ai_update_index_retry = 2131886234;
    ai_update_index_temperature_too_high = 2131886235;
    ai_update_index_title = 2131886236;
    ai_user_notice = 2131886237;
    ai_user_protocol = 2131886238;
    ai_xiaobu_privacy_notice_simple = 2131886240;
    aiunit_model_download_terms_complete = 2131886241;
    aiunit_model_download_terms_description = 2131886242;
    aiunit_model_download_terms_download_retry = 2131886243;
    aiunit_model_download_terms_downloading = 2131886244;
    aiunit_model_download_terms_install_retry = 2131886245;
    aiunit_model_download_terms_title = 2131886246;
    allow = 2131886247;
    allow_access_network = 2131886248;
    allow_manage_external_storage_content = 2131886249;
    allow_manage_external_storage_title = 2131886250;
    app_name = 2131886255;
    cancel = 2131886279;
    check_app_for_details = 2131886283;
    create_index_complete_content = 2131886370;
    create_index_complete_title = 2131886371;
    create_index_fail_ignore = 2131886372;
    create_index_fail_low_storage_space = 2131886375;
    create_index_fail_memory_management = 2131886376;
    create_index_fail_title = 2131886378;
    create_index_progress_content = 2131886379;
    create_index_progress_title = 2131886380;
    create_index_toast_in_progress = 2131886381;
    create_index_toast_incomplete = 2131886382;
    dialog_create_index_analysis_later = 2131886401;
    dialog_create_index_analysis_now = 2131886402;
    dialog_create_index_content = 2131886403;
    dialog_create_index_new_model = 2131886404;
    dialog_create_index_title = 2131886405;
    disagree = 2131886418;
    download_privacy_policy_toast = 2131886419;
    exit = 2131886422;
    file_deleted = 2131886431;
    gallery_permission_image_video_content = 2131886446;
    gallery_permission_image_video_title = 2131886447;
    guide_page_agreement_guide_agree = 2131886459;
    heytap_account_privacy_policy = 2131886461;
    image_deleted = 2131886465;
    init_ai_search = 2131886501;
    init_ai_search_complete = 2131886502;
    init_ai_search_progress = 2131886503;
    msg_ai_ask_close = 2131886565;
    no_app_use = 2131886628;
    oneplus_privacy_policy_company_info_export = 2131886634;
    oneplus_privacy_policy_contact_export = 2131886636;
    oneplus_privacy_policy_content_usa_export = 2131886637;
    oneplus_privacy_policy_title_usa_export = 2131886639;
    oneplus_user_protocol_company_export = 2131886641;
    oneplus_user_protocol_contact_export = 2131886642;
    oppo_privacy_policy_address = 2131886646;
    oppo_privacy_policy_company = 2131886647;
    oppo_privacy_policy_company_info = 2131886648;
    oppo_privacy_policy_company_info_export = 2131886649;
    oppo_privacy_policy_contact = 2131886650;
    oppo_privacy_policy_contact_export = 2131886651;
    oppo_privacy_policy_postcode = 2131886652;
    oppo_user_protocol_company = 2131886653;
    oppo_user_protocol_company_export = 2131886654;
    oppo_user_protocol_contact = 2131886655;
    oppo_user_protocol_contact_export = 2131886656;
    personal_information_policy = 2131886671;
    privacy = 2131886680;
    privacy_note_search_permission_disagree = 2131886681;
    privacy_policy = 2131886682;
    privacy_policy_create_time = 2131886683;
    privacy_policy_create_time_export = 2131886684;
    privacy_policy_update_time_export = 2131886685;
    realme_privacy_policy_address = 2131886687;
    realme_privacy_policy_company = 2131886688;
    realme_privacy_policy_company_info = 2131886689;
    realme_privacy_policy_company_info_export = 2131886690;
    realme_privacy_policy_contact = 2131886691;
    realme_privacy_policy_contact_export = 2131886692;
    realme_privacy_policy_postcode = 2131886693;
    realme_user_protocol_company = 2131886694;
    realme_user_protocol_company_export = 2131886695;
    realme_user_protocol_contact = 2131886696;
    realme_user_protocol_contact_export = 2131886697;
    reject = 2131886700;
    search_about = 2131886717;
    search_breadcrumb_connector = 2131886718;
    search_desc = 2131886719;
    search_support_lang_domestic = 2131886722;
    search_support_lang_export = 2131886723;
    search_tip_search_lang_domestic = 2131886726;
    search_tip_support_lang_domestic = 2131886727;
    sell_mode_close_notice = 2131886732;
    setting = 2131886733;
    setting_now = 2131886734;
    super_breeno = 2131886740;
    super_breeno_statement_detail = 2131886741;
    super_breeno_statement_phone = 2131886742;
    super_breeno_statement_tablet = 2131886743;
    super_breeno_welcome = 2131886744;
    title_ai_ask_close = 2131886756;
    user_protocol = 2131886773;
    user_protocol_reading_notice = 2131886774;
    user_protocol_reading_notice_export = 2131886775;
    user_protocol_update_date = 2131886776;
    user_protocol_update_date_export = 2131886777;
    version_code = 2131886780;
  }

  /**
   * Private and not called within the class, so no instance is ever created here.
   */
  private R$string() {}
}
