package app.res;

/** Layout resource ids. */
public final class ColorFilter2 {
    /**
     * Same split as the drawable ids: fields with literals are inlined into readers at compile
     * time, and blank ones are set in the static block below and read at run time. Values run from
     * 2131492864 upward, above every drawable id, so the two sets never share a value.
     */
    public static final int abc_action_bar_title_item;
    public static final int abc_action_bar_up_container = 2131492865;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    /**
     * Values rise by one in declaration order across both styles. abc_action_menu_layout is
     * 2131492867 and this field is 2131492868, so there is no room to insert between neighbours.
     */
    public static final int abc_action_mode_bar = 2131492868;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view = 2131492870;
    public static final int abc_activity_chooser_view_list_item = 2131492871;
    public static final int abc_alert_dialog_button_bar_material = 2131492872;
    public static final int abc_alert_dialog_material = 2131492873;
    public static final int abc_alert_dialog_title_material = 2131492874;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_content_include = 2131492884;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material = 2131492890;
    public static final int abc_tooltip;
    /**
     * The sequence jumps here from 2131492891 to 2131492899, then to 2131492920 and 2131492933.
     * Values inside the gaps are not defined in this class.
     */
    public static final int custom_dialog = 2131492899;
    public static final int notification_action = 2131492920;
    public static final int notification_action_tombstone = 2131492921;
    public static final int notification_template_custom_big = 2131492922;
    public static final int notification_template_icon_group = 2131492923;
    public static final int notification_template_part_chronometer = 2131492924;
    public static final int notification_template_part_time = 2131492925;
    public static final int select_dialog_item_material = 2131492933;
    public static final int select_dialog_multichoice_material = 2131492934;
    public static final int select_dialog_singlechoice_material = 2131492935;
    /**
     * Declared last and assigned 2131492938, the largest value in the class, so declaration order
     * and value order still agree.
     */
    public static final int support_simple_spinner_dropdown_item;

    static {
        // Each blank final must be assigned exactly once here. If one is read before this block
        // completes, it reads as 0.
        abc_action_bar_title_item = 2131492864;
        abc_action_menu_item_layout = 2131492866;
        abc_action_menu_layout = 2131492867;
        abc_action_mode_close_item_material = 2131492869;
        abc_cascading_menu_item_layout = 2131492875;
        abc_dialog_title_material = 2131492876;
        abc_expanded_menu_layout = 2131492877;
        abc_list_menu_item_checkbox = 2131492878;
        abc_list_menu_item_icon = 2131492879;
        abc_list_menu_item_layout = 2131492880;
        abc_list_menu_item_radio = 2131492881;
        abc_popup_menu_header_item_layout = 2131492882;
        abc_popup_menu_item_layout = 2131492883;
        abc_screen_simple = 2131492885;
        abc_screen_simple_overlay_action_mode = 2131492886;
        abc_screen_toolbar = 2131492887;
        abc_search_dropdown_item_icons_2line = 2131492888;
        abc_search_view = 2131492889;
        abc_tooltip = 2131492891;
        support_simple_spinner_dropdown_item = 2131492938;
    }
}
