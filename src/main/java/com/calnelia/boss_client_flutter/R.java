package com.calnelia.boss_client_flutter;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int accentColor = 2130903043;
        public static int accentColorLight30 = 2130903044;
        public static int accentTextColor = 2130903045;
        public static int alignTopRight = 2130903095;
        public static int backgroundColor = 2130903135;
        public static int backgroundColor2 = 2130903136;
        public static int backgroundColor3 = 2130903137;
        public static int backgroundColor4 = 2130903138;
        public static int backgroundContrastColor = 2130903139;
        public static int button_background_drawable = 2130903221;
        public static int checked = 2130903248;
        public static int colorPrimary = 2130903346;
        public static int darkToolbarBackgroundColor = 2130903438;
        public static int darkToolbarTextColor = 2130903439;
        public static int displayMode = 2130903467;
        public static int dividerColor = 2130903470;
        public static int dotColor = 2130903481;
        public static int dotCount = 2130903482;
        public static int dotRadius = 2130903483;
        public static int drawableTintColor = 2130903495;
        public static int drawableTintColor2 = 2130903496;
        public static int drawableTintColor3 = 2130903497;
        public static int drawableTintDisabledColor = 2130903498;
        public static int drawableTintOverColor = 2130903500;
        public static int hint = 2130903660;
        public static int image = 2130903682;
        public static int itemCount = 2130903706;
        public static int lightToolbarBackgroundColor = 2130903843;
        public static int lightToolbarTextColor = 2130903844;
        public static int list_items_names = 2130903864;
        public static int list_items_values = 2130903865;
        public static int primarySubtextDarkColor = 2130904085;
        public static int primarySubtextLightColor = 2130904086;
        public static int primaryTextColor = 2130904087;
        public static int radius = 2130904101;
        public static int scrollView = 2130904136;
        public static int secondaryTextColor = 2130904143;
        public static int selectedDot = 2130904150;
        public static int selectedDotColor = 2130904151;
        public static int subtitle = 2130904247;
        public static int title = 2130904399;
        public static int value = 2130904460;
        public static int voipBackgroundBWColor = 2130904471;
        public static int voipBackgroundColor = 2130904472;
        public static int voipCancelledMeetingBackgroundColor = 2130904473;
        public static int voipDrawableColor = 2130904474;
        public static int voipDrawableColor2 = 2130904475;
        public static int voipDrawableDisabledColor = 2130904476;
        public static int voipDrawablePressedColor = 2130904477;
        public static int voipExtraButtonsBackgroundColor = 2130904478;
        public static int voipFormBackgroundColor = 2130904479;
        public static int voipFormDisabledFieldBackgroundColor = 2130904480;
        public static int voipFormFieldBackgroundColor = 2130904481;
        public static int voipMeParticipantBackgroundColor = 2130904482;
        public static int voipParticipantBackgroundColor = 2130904483;
        public static int voipTextColor = 2130904484;
        public static int voipTextColor2 = 2130904485;
        public static int voipToolbarBackgroundColor = 2130904486;

        private attr() {
        }
    }

    public static final class bool {
        public static int crashlytics_enabled = 2130968579;

        private bool() {
        }
    }

    public static final class color {
        public static int black_color = 2131034163;
        public static int colorPrimary = 2131034205;
        public static int colorPrimary2 = 2131034206;
        public static int dark_green_color = 2131034220;
        public static int dark_grey_color = 2131034221;
        public static int dark_primary_text_color = 2131034222;
        public static int green_color = 2131034286;
        public static int grey_color = 2131034289;
        public static int header_background_color = 2131034295;
        public static int light_grey_color = 2131034307;
        public static int light_primary_text_color = 2131034308;
        public static int notification_led_color = 2131034972;
        public static int primary_color = 2131034984;
        public static int primary_dark_color = 2131034985;
        public static int primary_light_color = 2131034988;
        public static int red_color = 2131035009;
        public static int statusBarColor = 2131035035;
        public static int toolbar_color = 2131035052;
        public static int transparent_color = 2131035060;
        public static int voip_extra_button_text_color = 2131035074;
        public static int voip_light_gray = 2131035075;
        public static int white_color = 2131035077;

        private color() {
        }
    }

    public static final class dimen {
        public static int call_overlay_size = 2131099738;
        public static int chat_message_bubble_desired_height = 2131099742;
        public static int chat_message_bubble_file_size = 2131099743;
        public static int chat_message_bubble_image_height_small = 2131099744;
        public static int contact_avatar_size = 2131099753;
        public static int contact_avatar_text_size = 2131099754;
        public static int voip_contact_avatar_text_size = 2131100541;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int call_audio_start = 2131165340;
        public static int call_hangup = 2131165341;
        public static int chat_send_over = 2131165344;
        public static int dialog_rounded_bg = 2131165392;
        public static int ic_back_arrow = 2131165425;
        public static int ic_launcher_background = 2131165435;
        public static int id_card_border_bg = 2131165447;
        public static int id_step_circle_bg = 2131165448;
        public static int images_id_card_bg = 2131165449;
        public static int images_near_nfc_tip = 2131165450;
        public static int images_open_nfc_tip = 2131165451;
        public static int launch_background = 2131165464;
        public static int linphone_logo = 2131165472;
        public static int linphone_logo_tinted = 2131165473;
        public static int topbar_call_notification = 2131165776;
        public static int topbar_call_paused_notification = 2131165777;
        public static int topbar_chat_notification = 2131165778;
        public static int topbar_missed_call_notification = 2131165779;
        public static int topbar_service_notification_xuanzhu = 2131165780;
        public static int topbar_videocall_notification = 2131165781;
        public static int voip_multiple_contacts_avatar = 2131165794;
        public static int voip_multiple_contacts_avatar_alt = 2131165795;
        public static int voip_single_contact_avatar_alt = 2131165796;

        private drawable() {
        }
    }

    public static final class id {
        public static int aboutFragment = 2131230734;
        public static int accountLoginFragment = 2131230769;
        public static int accountSettingsFragment = 2131230770;
        public static int action_accountLoginFragment_to_echoCancellerCalibrationFragment = 2131230775;
        public static int action_accountLoginFragment_to_phoneAccountValidationFragment = 2131230776;
        public static int action_accountSettingsFragment_to_phoneAccountLinkingFragment = 2131230777;
        public static int action_chatRoomCreationFragment_to_detailChatRoomFragment = 2131230785;
        public static int action_chatRoomCreationFragment_to_groupInfoFragment = 2131230786;
        public static int action_conferenceAddParticipantsFragment_to_conferenceParticipantsFragment = 2131230788;
        public static int action_conferenceCallFragment_to_callsListFragment = 2131230789;
        public static int action_conferenceCallFragment_to_chatFragment = 2131230790;
        public static int action_conferenceCallFragment_to_conferenceLayoutFragment = 2131230791;
        public static int action_conferenceCallFragment_to_conferenceParticipantsFragment = 2131230792;
        public static int action_conferenceParticipantsFragment_to_conferenceAddParticipantsFragment = 2131230793;
        public static int action_conferenceSchedulingFragment_to_conferenceSchedulingParticipantsListFragment = 2131230794;
        public static int action_conferenceSchedulingParticipantsListFragment_to_conferenceSchedulingSummaryFragment = 2131230795;
        public static int action_contactEditorFragment_to_detailContactFragment = 2131230796;
        public static int action_contactsSettingsFragment_to_ldapSettingsFragment = 2131230797;
        public static int action_detailChatRoomFragment_to_devicesFragment = 2131230800;
        public static int action_detailChatRoomFragment_to_ephemeralFragment = 2131230801;
        public static int action_detailChatRoomFragment_to_groupInfoFragment = 2131230802;
        public static int action_detailChatRoomFragment_to_imdnFragment = 2131230803;
        public static int action_detailContactFragment_to_contactEditorFragment = 2131230804;
        public static int action_detailContactFragment_to_detailChatRoomFragment = 2131230805;
        public static int action_dialerFragment_to_masterCallLogsFragment = 2131230806;
        public static int action_dialerFragment_to_masterChatRoomsFragment = 2131230807;
        public static int action_dialerFragment_to_masterContactsFragment = 2131230808;
        public static int action_emailAccountCreationFragment_to_emailAccountValidationFragment = 2131230810;
        public static int action_emailAccountValidationFragment_to_phoneAccountLinkingFragment = 2131230811;
        public static int action_genericAccountLoginFragment_to_echoCancellerCalibrationFragment = 2131230812;
        public static int action_genericAccountWarningFragment_to_genericAccountLoginFragment = 2131230813;
        public static int action_global_aboutFragment = 2131230814;
        public static int action_global_accountSettingsFragment = 2131230815;
        public static int action_global_advancedSettingsFragment = 2131230816;
        public static int action_global_audioSettingsFragment = 2131230817;
        public static int action_global_audioViewerFragment = 2131230818;
        public static int action_global_callSettingsFragment = 2131230819;
        public static int action_global_chatRoomCreationFragment = 2131230820;
        public static int action_global_chatSettingsFragment = 2131230821;
        public static int action_global_conferenceCallFragment = 2131230822;
        public static int action_global_conferenceSchedulingFragment = 2131230823;
        public static int action_global_conferenceWaitingRoomFragment = 2131230824;
        public static int action_global_conferencesSettingsFragment = 2131230825;
        public static int action_global_configViewerFragment = 2131230826;
        public static int action_global_contactEditorFragment = 2131230827;
        public static int action_global_contactsSettingsFragment = 2131230828;
        public static int action_global_detailCallLogFragment = 2131230829;
        public static int action_global_detailChatRoomFragment = 2131230830;
        public static int action_global_detailConferenceCallLogFragment = 2131230831;
        public static int action_global_detailContactFragment = 2131230832;
        public static int action_global_dialerFragment = 2131230833;
        public static int action_global_emptyChatFragment = 2131230834;
        public static int action_global_emptyContactFragment = 2131230835;
        public static int action_global_emptyFragment = 2131230836;
        public static int action_global_emptySettingsFragment = 2131230837;
        public static int action_global_imageViewerFragment = 2131230838;
        public static int action_global_incomingCallFragment = 2131230839;
        public static int action_global_masterCallLogsFragment = 2131230840;
        public static int action_global_masterChatRoomsFragment = 2131230841;
        public static int action_global_masterContactsFragment = 2131230842;
        public static int action_global_networkSettingsFragment = 2131230843;
        public static int action_global_outgoingCallFragment = 2131230844;
        public static int action_global_pdfViewerFragment = 2131230845;
        public static int action_global_recordingsFragment = 2131230846;
        public static int action_global_scheduledConferencesFragment = 2131230847;
        public static int action_global_settingsFragment = 2131230848;
        public static int action_global_singleCallFragment = 2131230849;
        public static int action_global_textViewerFragment = 2131230850;
        public static int action_global_tunnelSettingsFragment = 2131230851;
        public static int action_global_videoSettingsFragment = 2131230852;
        public static int action_global_videoViewerFragment = 2131230853;
        public static int action_groupInfoFragment_to_chatRoomCreationFragment = 2131230856;
        public static int action_groupInfoFragment_to_detailChatRoomFragment = 2131230857;
        public static int action_masterCallLogsFragment_to_dialerFragment = 2131230859;
        public static int action_masterCallLogsFragment_to_masterChatRoomsFragment = 2131230860;
        public static int action_masterCallLogsFragment_to_masterContactsFragment = 2131230861;
        public static int action_masterChatRoomsFragment_to_dialerFragment = 2131230862;
        public static int action_masterChatRoomsFragment_to_masterCallLogsFragment = 2131230863;
        public static int action_masterChatRoomsFragment_to_masterContactsFragment = 2131230864;
        public static int action_masterContactsFragment_to_dialerFragment = 2131230865;
        public static int action_masterContactsFragment_to_masterCallLogsFragment = 2131230866;
        public static int action_masterContactsFragment_to_masterChatRoomsFragment = 2131230867;
        public static int action_phoneAccountCreationFragment_to_phoneAccountValidationFragment = 2131230873;
        public static int action_phoneAccountLinkingFragment_to_echoCancellerCalibrationFragment = 2131230874;
        public static int action_phoneAccountLinkingFragment_to_phoneAccountValidationFragment = 2131230875;
        public static int action_phoneAccountValidationFragment_to_accountSettingsFragment = 2131230876;
        public static int action_phoneAccountValidationFragment_to_echoCancellerCalibrationFragment = 2131230877;
        public static int action_remoteProvisioningFragment_to_echoCancellerCalibrationFragment = 2131230879;
        public static int action_remoteProvisioningFragment_to_qrCodeFragment = 2131230880;
        public static int action_singleCallFragment_to_callsListFragment = 2131230882;
        public static int action_singleCallFragment_to_chatFragment = 2131230883;
        public static int action_singleCallFragment_to_conferenceLayoutFragment = 2131230884;
        public static int action_singleCallFragment_to_conferenceParticipantsFragment = 2131230885;
        public static int action_welcomeFragment_to_accountLoginFragment = 2131230887;
        public static int action_welcomeFragment_to_emailAccountCreationFragment = 2131230888;
        public static int action_welcomeFragment_to_genericAccountWarningFragment = 2131230889;
        public static int action_welcomeFragment_to_phoneAccountCreationFragment = 2131230890;
        public static int action_welcomeFragment_to_remoteProvisioningFragment = 2131230891;
        public static int advancedSettingsFragment = 2131230897;
        public static int audioSettingsFragment = 2131230915;
        public static int audioViewerFragment = 2131230916;
        public static int black_bars = 2131230931;
        public static int callSettingsFragment = 2131230951;
        public static int call_nav_graph = 2131230952;
        public static int caller = 2131230953;
        public static int caller_picture = 2131230954;
        public static int callsListFragment = 2131230955;
        public static int chatFragment = 2131230967;
        public static int chatRoomCreationFragment = 2131230968;
        public static int chatSettingsFragment = 2131230969;
        public static int chat_nav_graph = 2131230970;
        public static int conferenceAddParticipantsFragment = 2131230985;
        public static int conferenceCallFragment = 2131230986;
        public static int conferenceLayoutFragment = 2131230987;
        public static int conferenceParticipantsFragment = 2131230988;
        public static int conferenceSchedulingFragment = 2131230989;
        public static int conferenceSchedulingParticipantsListFragment = 2131230990;
        public static int conferenceSchedulingSummaryFragment = 2131230991;
        public static int conferenceWaitingRoomFragment = 2131230992;
        public static int conference_scheduling_nav_graph = 2131230993;
        public static int conferencesSettingsFragment = 2131230994;
        public static int configViewerFragment = 2131230995;
        public static int contactEditorFragment = 2131230998;
        public static int contactsSettingsFragment = 2131230999;
        public static int detailCallLogFragment = 2131231033;
        public static int detailChatRoomFragment = 2131231034;
        public static int detailConferenceCallLogFragment = 2131231035;
        public static int detailContactFragment = 2131231036;
        public static int devicesFragment = 2131231038;
        public static int dialerFragment = 2131231039;
        public static int echoCancellerCalibrationFragment = 2131231061;
        public static int emailAccountCreationFragment = 2131231066;
        public static int emailAccountValidationFragment = 2131231067;
        public static int emptyCallHistoryFragment = 2131231069;
        public static int emptyChatFragment = 2131231070;
        public static int emptyContactFragment = 2131231071;
        public static int emptySettingsFragment = 2131231072;
        public static int ephemeralFragment = 2131231081;
        public static int genericAccountLoginFragment = 2131231125;
        public static int genericAccountWarningFragment = 2131231126;
        public static int groupInfoFragment = 2131231132;
        public static int hybrid = 2131231145;
        public static int imageViewerFragment = 2131231153;
        public static int imdnFragment = 2131231157;
        public static int incomingCallFragment = 2131231164;
        public static int incoming_call_info = 2131231165;
        public static int ldapSettingsFragment = 2131231181;
        public static int main_nav_graph_xml = 2131231203;
        public static int masterCallLogsFragment = 2131231207;
        public static int masterChatRoomsFragment = 2131231208;
        public static int masterContactsFragment = 2131231209;
        public static int networkSettingsFragment = 2131231281;
        public static int occupy_all_space = 2131231295;
        public static int outgoingCallFragment = 2131231315;
        public static int pdfViewerFragment = 2131231328;
        public static int phoneAccountCreationFragment = 2131231331;
        public static int phoneAccountLinkingFragment = 2131231332;
        public static int phoneAccountValidationFragment = 2131231333;
        public static int qrCodeFragment = 2131231356;
        public static int recordingsFragment = 2131231419;
        public static int remoteProvisioningFragment = 2131231423;
        public static int scheduledConferencesFragment = 2131231442;
        public static int settingsFragment = 2131231464;
        public static int settings_nav_graph_xml = 2131231465;
        public static int singleCallFragment = 2131231473;
        public static int sip_uri = 2131231474;
        public static int textViewerFragment = 2131231545;
        public static int toolbar_idcard = 2131231566;
        public static int tunnelSettingsFragment = 2131231579;
        public static int videoSettingsFragment = 2131231604;
        public static int videoViewerFragment = 2131231605;
        public static int welcomeFragment = 2131231619;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_nfc_idcard = 2131427358;
        public static int call_incoming_notification_heads_up = 2131427363;
        public static int call_overlay = 2131427364;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int assistant_nav_graph = 2131689472;
        public static int call_nav_graph = 2131689473;
        public static int chat_nav_graph = 2131689474;
        public static int contacts_nav_graph = 2131689475;
        public static int history_nav_graph = 2131689476;
        public static int main_nav_graph = 2131689477;
        public static int settings_nav_graph = 2131689478;

        private navigation() {
        }
    }

    public static final class plurals {
        public static int conference_scheduled_delete_dialog = 2131755008;

        private plurals() {
        }
    }

    public static final class raw {
        public static int read_success = 2131820546;
        public static int xz_noti_v1 = 2131820548;

        private raw() {
        }
    }

    public static final class string {
        public static int about_bugreport_email = 2131886109;
        public static int agc_02CAC09AC82718922B7A47188A3EF7CB928CA8D0EBE456FE3A763223DC25E33E = 2131886135;
        public static int agc_039385256A8E064A3FBA0E5DC382B8F03961789D7A12A9D0BB248FFEDD6D1470 = 2131886136;
        public static int agc_0692DAD5D21427E7CCE627E8DC1ED71FDB307EBDC4DFB3A554BC60FCCE38E034 = 2131886137;
        public static int agc_0DC3A56C1AC03D404A409264B0AED075A38F9EB082F5057704EA33D4B5B9B9C9 = 2131886138;
        public static int agc_109B7B0344C0EDE50A1F3332C0015C78281E801719F522B4F20FDF815A5BCC3F = 2131886139;
        public static int agc_1DAF2070F644F3B6CEA88178D5DA98CE4A7A380B545F415B1A228519B1E134C8 = 2131886140;
        public static int agc_1F79ACBA9BD8A7666759524C3052C88689CBB5873811854517CBBE65DC268EAA = 2131886141;
        public static int agc_2CF9BE2236D08368B0649449A8546AA52B2038D467F630312C146F9EA821AC2E = 2131886142;
        public static int agc_346F273384FE025F17324187A93E7E3BFB08DD081290E00F942EE066625A31DD = 2131886143;
        public static int agc_35623988AD86DCDA34F1257D6E93F34177702C6302115D897E60D38E0816CD35 = 2131886144;
        public static int agc_3C5E7223FA10AEB1FFA081C86F85F3C23A0526877FBC6A3A77C4D36A7BA9AAB3 = 2131886145;
        public static int agc_3D7A0A63AA0374539D58FF4B3034CF00D2353E3A780A0F85C35566E329358934 = 2131886146;
        public static int agc_3FC6CD8093B4922272D7E36E11F6576A13C3767B8DFE7E7C806E0B096B233E18 = 2131886147;
        public static int agc_42CFA4FE0F87541B3B3F9793F5D829BE381703BB99853CCC25D018996F251536 = 2131886148;
        public static int agc_432BA784B7D2E3A6C73AB69659D3300DC6258E318543A10B50EA4B770C67DAB3 = 2131886149;
        public static int agc_4A1001369614B0D938752C6AB4967DE352A3ADD13CAE741A7DF78EE728F74136 = 2131886150;
        public static int agc_4D79CE1E9E81D44FFC3CBFEC80D073F18409AAC96E2DAFB11951005E99B02EDB = 2131886151;
        public static int agc_4E59F3D37D339A997CACA4A0C457DAA94A1F044555D950F1F9835B0B6F600D38 = 2131886152;
        public static int agc_52C6C717F2BEA9936D7DEDC27E412B9E7AC9A6642A6D0AEE353B2B14737100F5 = 2131886153;
        public static int agc_55A14C88686718883C90D427958F540EC05210E430ED915D772D8F34C350D08B = 2131886154;
        public static int agc_56BB9FCDF7DAFDC12F18BE8BF765769B14E090D615353A1FF24238CC17EF2F2F = 2131886155;
        public static int agc_5B1EF301F6E8D26793B9699E972C1FE3B4563543360C2A380F9C42CED9967B7B = 2131886156;
        public static int agc_5B5AF298A58B98DB86A04DB0E3B1924F7EAC7A14CA781F042E5F999BD413CC9E = 2131886157;
        public static int agc_63F3255D837430EC4C799B2B5A8091A554A101C6FAC114907463E723AF33B544 = 2131886158;
        public static int agc_66412D70318648FA3BDD00A3CB2E73EE439F788EBA8010232B3B145A1ADE18F4 = 2131886159;
        public static int agc_69589FA8E5257AA8E3C477503B5586F4B4981C77F69B612318E3FC7AF1B00890 = 2131886160;
        public static int agc_6D239E4C2FF1354F6DBB62ED715B0B2A4058A2C1B368EB9F5FAF8B457ED28FA6 = 2131886161;
        public static int agc_6DC2F1E7B3508CE97B8A34B184EAD19FADAAC83160422DE0BA2F78B0438C6A98 = 2131886162;
        public static int agc_7946AE46AB6C7F8CBDCAF61B99109C7C5309E95125FEA7458FBF603EC34F79F0 = 2131886163;
        public static int agc_7AE336DAB422A03E8E8A5A88C60ACA96939FAAC47AFC07F2870F0CAD9FB9C952 = 2131886164;
        public static int agc_82EF8D63B2BE36159522C21C4D086D73D713FEEEE73A9F1FAF569DFCE12A4EAD = 2131886165;
        public static int agc_836CE23119A6E21FA622B66B25341D1D32735FAA2839B33D60C4D59B7AD62151 = 2131886166;
        public static int agc_840FE2348B9312C51373EFB2E2F030D10C43688DDE98467C8DD63AC7DC1855AB = 2131886167;
        public static int agc_864E57EAF6D5DB70BE861700AFF6C17A93A9D202732BCB4048B0CDBB6EBF578F = 2131886168;
        public static int agc_8CBEB54DD45F5D2D07C517A93D2C07AC37E088876F07FDDF2D74CEFF5500AE68 = 2131886169;
        public static int agc_8EC943399EB9730C69A7B8E4E46D24911E8F900AC2F52A3DF251327694CD8EFA = 2131886170;
        public static int agc_921057513A7C8EA60A9AB168E9BE65F5A2A40F47A2725FF4CDDC8793353BD4D3 = 2131886171;
        public static int agc_943F28EFD067BBA193A2BABED8B2DCC2AB346B483A7A7FFE4EEF97B6A6E8E95B = 2131886172;
        public static int agc_9DC49C8F80976A4BBF66BAEB9E45411D48B9FF330496D999644E7835EBBC949C = 2131886173;
        public static int agc_A957AA80726AF0C438189B1E3703E5FF6FE072D7AEA1E90C98FC5AD863C11F19 = 2131886174;
        public static int agc_B1D468BFE76734080F76B2B7AFCD4E74561AE0CB6D3E48BC35857EFB95EA0BA0 = 2131886175;
        public static int agc_B27AF20A9C5C1AF5C9321B038A090D4201968080E00BC532C796B6B908962865 = 2131886176;
        public static int agc_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B = 2131886177;
        public static int agc_B67855847386884DB0CC7F366F0BDBE5590016B80BB3F5DD82FCAB6DA71B308E = 2131886178;
        public static int agc_B9EAB77AB7FDFB9A9577EEAC5B15C13D00CD198883FD8D2BCF6CD048B1DB8EAC = 2131886179;
        public static int agc_BBDF9F0726A01601D4E4BF9E72773A433618FB3F7514B54A33FF474E7DAB506D = 2131886180;
        public static int agc_BC901C8B36CDC03EBB04723478E129DF780D638FD72D54B370EA8D3B66E0F004 = 2131886181;
        public static int agc_C3DED0D7C90067F30C634C6CDEFFC61344FA2694CC52ECE824A3F70C8CDFA666 = 2131886182;
        public static int agc_C4330BAE8FC09BD4A959CF04DAEE8EFE115C9EDA57BA69F3289EE86FD4D9202E = 2131886183;
        public static int agc_C5B898FED8EB426373F5B7236223347292A472BFE8B3AF180298BA6A87272CB5 = 2131886184;
        public static int agc_C614C7C98C4CAB19398311B2C2FE838A2E7F3C715B230710A5E58E3E578F45BB = 2131886185;
        public static int agc_C84FA3884427F8CBBA6C61F1A49F27195E388EEB48D06EBE4BF55B847BA24A19 = 2131886186;
        public static int agc_D96112F0F656550C8068DE16CF313478D253DDAF4E18EEE01F6D94CA6DD5013F = 2131886187;
        public static int agc_E0F2A5F770721323CD9E494601CD2DD641D0544D4AD53BF2F693C48164005168 = 2131886188;
        public static int agc_EB3381D0A0BF05A68A3A3BB3A0A5F32CA98503EC69D0CA217FC3A1403801B633 = 2131886189;
        public static int agc_EE001E9D3CDF6CA23C0A5C2EBFBC2CBC03C17F2BF79DC1B5241B449FE461874D = 2131886190;
        public static int agc_F56D9E20C47154729D3F411FD73FA2BDDF0330EB0A9873ACC352CC371FC5A767 = 2131886191;
        public static int agc_F8EBEB2E04C248348C1BA7F1864FC2965663846860E09D6B39E6EA5DE4E88862 = 2131886192;
        public static int agc_FD0DD1D94F57432D9B43A79F2E139F3DEFAF32FD2DEAB955F17285863E78F8A5 = 2131886193;
        public static int agc_plugin_02CAC09AC82718922B7A47188A3EF7CB928CA8D0EBE456FE3A763223DC25E33E = 2131886194;
        public static int agc_plugin_039385256A8E064A3FBA0E5DC382B8F03961789D7A12A9D0BB248FFEDD6D1470 = 2131886195;
        public static int agc_plugin_0692DAD5D21427E7CCE627E8DC1ED71FDB307EBDC4DFB3A554BC60FCCE38E034 = 2131886196;
        public static int agc_plugin_0DC3A56C1AC03D404A409264B0AED075A38F9EB082F5057704EA33D4B5B9B9C9 = 2131886197;
        public static int agc_plugin_109B7B0344C0EDE50A1F3332C0015C78281E801719F522B4F20FDF815A5BCC3F = 2131886198;
        public static int agc_plugin_1DAF2070F644F3B6CEA88178D5DA98CE4A7A380B545F415B1A228519B1E134C8 = 2131886199;
        public static int agc_plugin_20C39C427C0DC45EDDE623F1961B39EF8692D82E13D5C53E83B87FE9C2545BE3 = 2131886200;
        public static int agc_plugin_2CF9BE2236D08368B0649449A8546AA52B2038D467F630312C146F9EA821AC2E = 2131886201;
        public static int agc_plugin_346F273384FE025F17324187A93E7E3BFB08DD081290E00F942EE066625A31DD = 2131886202;
        public static int agc_plugin_35623988AD86DCDA34F1257D6E93F34177702C6302115D897E60D38E0816CD35 = 2131886203;
        public static int agc_plugin_3C5E7223FA10AEB1FFA081C86F85F3C23A0526877FBC6A3A77C4D36A7BA9AAB3 = 2131886204;
        public static int agc_plugin_3D7A0A63AA0374539D58FF4B3034CF00D2353E3A780A0F85C35566E329358934 = 2131886205;
        public static int agc_plugin_3FC6CD8093B4922272D7E36E11F6576A13C3767B8DFE7E7C806E0B096B233E18 = 2131886206;
        public static int agc_plugin_42CFA4FE0F87541B3B3F9793F5D829BE381703BB99853CCC25D018996F251536 = 2131886207;
        public static int agc_plugin_432BA784B7D2E3A6C73AB69659D3300DC6258E318543A10B50EA4B770C67DAB3 = 2131886208;
        public static int agc_plugin_4A1001369614B0D938752C6AB4967DE352A3ADD13CAE741A7DF78EE728F74136 = 2131886209;
        public static int agc_plugin_4D79CE1E9E81D44FFC3CBFEC80D073F18409AAC96E2DAFB11951005E99B02EDB = 2131886210;
        public static int agc_plugin_4E59F3D37D339A997CACA4A0C457DAA94A1F044555D950F1F9835B0B6F600D38 = 2131886211;
        public static int agc_plugin_52C6C717F2BEA9936D7DEDC27E412B9E7AC9A6642A6D0AEE353B2B14737100F5 = 2131886212;
        public static int agc_plugin_55A14C88686718883C90D427958F540EC05210E430ED915D772D8F34C350D08B = 2131886213;
        public static int agc_plugin_56BB9FCDF7DAFDC12F18BE8BF765769B14E090D615353A1FF24238CC17EF2F2F = 2131886214;
        public static int agc_plugin_5B1EF301F6E8D26793B9699E972C1FE3B4563543360C2A380F9C42CED9967B7B = 2131886215;
        public static int agc_plugin_5B5AF298A58B98DB86A04DB0E3B1924F7EAC7A14CA781F042E5F999BD413CC9E = 2131886216;
        public static int agc_plugin_63F3255D837430EC4C799B2B5A8091A554A101C6FAC114907463E723AF33B544 = 2131886217;
        public static int agc_plugin_66412D70318648FA3BDD00A3CB2E73EE439F788EBA8010232B3B145A1ADE18F4 = 2131886218;
        public static int agc_plugin_69589FA8E5257AA8E3C477503B5586F4B4981C77F69B612318E3FC7AF1B00890 = 2131886219;
        public static int agc_plugin_6D239E4C2FF1354F6DBB62ED715B0B2A4058A2C1B368EB9F5FAF8B457ED28FA6 = 2131886220;
        public static int agc_plugin_6DC2F1E7B3508CE97B8A34B184EAD19FADAAC83160422DE0BA2F78B0438C6A98 = 2131886221;
        public static int agc_plugin_7946AE46AB6C7F8CBDCAF61B99109C7C5309E95125FEA7458FBF603EC34F79F0 = 2131886222;
        public static int agc_plugin_7AE336DAB422A03E8E8A5A88C60ACA96939FAAC47AFC07F2870F0CAD9FB9C952 = 2131886223;
        public static int agc_plugin_82EF8D63B2BE36159522C21C4D086D73D713FEEEE73A9F1FAF569DFCE12A4EAD = 2131886224;
        public static int agc_plugin_836CE23119A6E21FA622B66B25341D1D32735FAA2839B33D60C4D59B7AD62151 = 2131886225;
        public static int agc_plugin_840FE2348B9312C51373EFB2E2F030D10C43688DDE98467C8DD63AC7DC1855AB = 2131886226;
        public static int agc_plugin_864E57EAF6D5DB70BE861700AFF6C17A93A9D202732BCB4048B0CDBB6EBF578F = 2131886227;
        public static int agc_plugin_8CBEB54DD45F5D2D07C517A93D2C07AC37E088876F07FDDF2D74CEFF5500AE68 = 2131886228;
        public static int agc_plugin_8EC943399EB9730C69A7B8E4E46D24911E8F900AC2F52A3DF251327694CD8EFA = 2131886229;
        public static int agc_plugin_921057513A7C8EA60A9AB168E9BE65F5A2A40F47A2725FF4CDDC8793353BD4D3 = 2131886230;
        public static int agc_plugin_943F28EFD067BBA193A2BABED8B2DCC2AB346B483A7A7FFE4EEF97B6A6E8E95B = 2131886231;
        public static int agc_plugin_9DC49C8F80976A4BBF66BAEB9E45411D48B9FF330496D999644E7835EBBC949C = 2131886232;
        public static int agc_plugin_A957AA80726AF0C438189B1E3703E5FF6FE072D7AEA1E90C98FC5AD863C11F19 = 2131886233;
        public static int agc_plugin_B1D468BFE76734080F76B2B7AFCD4E74561AE0CB6D3E48BC35857EFB95EA0BA0 = 2131886234;
        public static int agc_plugin_B27AF20A9C5C1AF5C9321B038A090D4201968080E00BC532C796B6B908962865 = 2131886235;
        public static int agc_plugin_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B = 2131886236;
        public static int agc_plugin_B67855847386884DB0CC7F366F0BDBE5590016B80BB3F5DD82FCAB6DA71B308E = 2131886237;
        public static int agc_plugin_BBDF9F0726A01601D4E4BF9E72773A433618FB3F7514B54A33FF474E7DAB506D = 2131886238;
        public static int agc_plugin_BC901C8B36CDC03EBB04723478E129DF780D638FD72D54B370EA8D3B66E0F004 = 2131886239;
        public static int agc_plugin_C3DED0D7C90067F30C634C6CDEFFC61344FA2694CC52ECE824A3F70C8CDFA666 = 2131886240;
        public static int agc_plugin_C4330BAE8FC09BD4A959CF04DAEE8EFE115C9EDA57BA69F3289EE86FD4D9202E = 2131886241;
        public static int agc_plugin_C5B898FED8EB426373F5B7236223347292A472BFE8B3AF180298BA6A87272CB5 = 2131886242;
        public static int agc_plugin_C614C7C98C4CAB19398311B2C2FE838A2E7F3C715B230710A5E58E3E578F45BB = 2131886243;
        public static int agc_plugin_C84FA3884427F8CBBA6C61F1A49F27195E388EEB48D06EBE4BF55B847BA24A19 = 2131886244;
        public static int agc_plugin_DA2F073E06F78938166F247273729DFE465BF7E46105C13CE7CC651047BF0CA4 = 2131886245;
        public static int agc_plugin_E0F2A5F770721323CD9E494601CD2DD641D0544D4AD53BF2F693C48164005168 = 2131886246;
        public static int agc_plugin_EB3381D0A0BF05A68A3A3BB3A0A5F32CA98503EC69D0CA217FC3A1403801B633 = 2131886247;
        public static int agc_plugin_EE001E9D3CDF6CA23C0A5C2EBFBC2CBC03C17F2BF79DC1B5241B449FE461874D = 2131886248;
        public static int agc_plugin_F8EBEB2E04C248348C1BA7F1864FC2965663846860E09D6B39E6EA5DE4E88862 = 2131886249;
        public static int agc_plugin_FD0DD1D94F57432D9B43A79F2E139F3DEFAF32FD2DEAB955F17285863E78F8A5 = 2131886250;
        public static int app_description = 2131886285;
        public static int app_id = 2131886286;
        public static int app_name = 2131886288;
        public static int app_name_debug = 2131886289;
        public static int call_action_chat = 2131886343;
        public static int call_action_participants_list = 2131886344;
        public static int call_error_declined = 2131886345;
        public static int call_error_generic = 2131886346;
        public static int call_error_incompatible_media_params = 2131886347;
        public static int call_error_io_error = 2131886348;
        public static int call_error_network_unreachable = 2131886349;
        public static int call_error_server_timeout = 2131886350;
        public static int call_error_temporarily_unavailable = 2131886351;
        public static int call_error_user_busy = 2131886352;
        public static int call_error_user_not_found = 2131886353;
        public static int call_incoming_title = 2131886354;
        public static int call_notification_active = 2131886355;
        public static int call_notification_outgoing = 2131886362;
        public static int call_notification_paused = 2131886363;
        public static int call_outgoing_title = 2131886365;
        public static int call_screenshot_taken = 2131886366;
        public static int call_video_update_requested_dialog = 2131886367;
        public static int chat_event_device_added = 2131886387;
        public static int chat_event_participant_removed = 2131886388;
        public static int chat_message_context_menu_delete_messages = 2131886389;
        public static int chat_message_context_menu_ephemeral_messages = 2131886390;
        public static int chat_message_context_menu_turn_off_notifications = 2131886391;
        public static int chat_message_context_menu_turn_on_notifications = 2131886392;
        public static int chat_message_notification_hidden_content = 2131886393;
        public static int chat_room_choose_conversation_for_file_sharing = 2131886394;
        public static int chat_room_choose_conversation_for_message_forward = 2131886395;
        public static int chat_room_choose_conversation_for_text_sharing = 2131886396;
        public static int chat_room_context_menu_go_to_contact = 2131886397;
        public static int chat_room_context_menu_group_info = 2131886398;
        public static int chat_room_context_menu_participants_devices = 2131886399;
        public static int chat_room_dummy_subject = 2131886400;
        public static int chat_room_ephemeral_fragment_title = 2131886401;
        public static int chat_room_file_not_found = 2131886402;
        public static int chat_room_group_info_admin = 2131886403;
        public static int chat_room_group_info_leave = 2131886404;
        public static int chat_room_group_info_leave_dialog_button = 2131886405;
        public static int chat_room_group_info_leave_dialog_message = 2131886406;
        public static int chat_room_group_info_you_are_now_admin = 2131886407;
        public static int conference = 2131886424;
        public static int conference_default_title = 2131886425;
        public static int conference_group_call_subject_hint = 2131886426;
        public static int conference_group_call_summary = 2131886427;
        public static int conference_group_call_title = 2131886428;
        public static int conference_incoming_title = 2131886429;
        public static int conference_invitation_received_notification = 2131886430;
        public static int conference_local_title = 2131886431;
        public static int conference_organizer = 2131886432;
        public static int conference_schedule_address_title = 2131886433;
        public static int conference_schedule_date = 2131886434;
        public static int conference_schedule_description_hint = 2131886435;
        public static int conference_schedule_description_title = 2131886436;
        public static int conference_schedule_duration = 2131886437;
        public static int conference_schedule_edit = 2131886438;
        public static int conference_schedule_encryption = 2131886439;
        public static int conference_schedule_later = 2131886440;
        public static int conference_schedule_mandatory_field = 2131886441;
        public static int conference_schedule_participants_list = 2131886442;
        public static int conference_schedule_send_invite_chat = 2131886443;
        public static int conference_schedule_send_invite_chat_summary = 2131886444;
        public static int conference_schedule_send_invite_email = 2131886445;
        public static int conference_schedule_send_updated_invite_chat = 2131886446;
        public static int conference_schedule_send_updated_invite_email = 2131886447;
        public static int conference_schedule_start = 2131886448;
        public static int conference_schedule_subject_hint = 2131886449;
        public static int conference_schedule_subject_title = 2131886450;
        public static int conference_schedule_summary = 2131886451;
        public static int conference_schedule_time = 2131886452;
        public static int conference_schedule_timezone = 2131886453;
        public static int conference_schedule_title = 2131886454;
        public static int conference_scheduled_cancelled_by_me = 2131886455;
        public static int conference_scheduled_cancelled_by_organizer = 2131886456;
        public static int conference_scheduled_delete_many_dialog = 2131886457;
        public static int conference_scheduled_delete_one_dialog = 2131886458;
        public static int conference_scheduled_future_filter = 2131886459;
        public static int conferences_settings_layout_title = 2131886460;
        public static int default_web_client_id = 2131886479;
        public static int file_provider = 2131886604;
        public static int firebase_database_url = 2131886605;
        public static int flutter_downloader_notification_canceled = 2131886606;
        public static int flutter_downloader_notification_complete = 2131886609;
        public static int flutter_downloader_notification_failed = 2131886610;
        public static int flutter_downloader_notification_in_progress = 2131886611;
        public static int flutter_downloader_notification_paused = 2131886612;
        public static int flutter_downloader_notification_started = 2131886613;
        public static int gcm_defaultSenderId = 2131886615;
        public static int google_api_key = 2131886624;
        public static int google_app_id = 2131886625;
        public static int google_crash_reporting_api_key = 2131886626;
        public static int google_storage_bucket = 2131886627;
        public static int incoming_call_notification_answer_action_label = 2131886646;
        public static int incoming_call_notification_hangup_action_label = 2131886647;
        public static int incoming_call_notification_title = 2131886648;
        public static int incoming_group_call_notification_title = 2131886649;
        public static int linphone_address_mime_type = 2131886671;
        public static int linphone_app_branch = 2131886672;
        public static int logs_reset_complete = 2131886685;
        public static int logs_upload_failure = 2131886686;
        public static int logs_url_copied_to_clipboard = 2131886687;
        public static int missed_call_notification_body = 2131886735;
        public static int missed_call_notification_title = 2131886736;
        public static int missed_calls_notification_body = 2131886737;
        public static int notification_channel_chat_id = 2131886822;
        public static int notification_channel_chat_name = 2131886823;
        public static int notification_channel_incoming_call_id = 2131886824;
        public static int notification_channel_incoming_call_name = 2131886825;
        public static int notification_channel_missed_call_id = 2131886826;
        public static int notification_channel_missed_call_name = 2131886827;
        public static int notification_channel_service_id = 2131886828;
        public static int notification_channel_service_name = 2131886829;
        public static int project_id = 2131886868;
        public static int received_chat_notification_mark_as_read_label = 2131886943;
        public static int received_chat_notification_reply_label = 2131886944;
        public static int service_auto_start_description = 2131887004;
        public static int service_description = 2131887005;
        public static int service_name = 2131887006;
        public static int share_uploaded_logs_link = 2131887014;
        public static int sync_account_name = 2131887049;
        public static int sync_account_type = 2131887050;
        public static int today = 2131887069;
        public static int transport = 2131887071;
        public static int transport_tcp = 2131887072;
        public static int transport_tls = 2131887073;
        public static int transport_udp = 2131887074;
        public static int user_agent_app_name = 2131887087;
        public static int yesterday = 2131887140;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951628;
        public static int BaseAppTheme = 2131951912;
        public static int LaunchTheme = 2131951925;
        public static int MyDialogNegativeButtonStyle = 2131951948;
        public static int MyDialogPositiveButtonStyle = 2131951949;
        public static int MyRoundedDialogStyle = 2131951950;
        public static int NormalTheme = 2131951951;
        public static int QmdAppTheme = 2131951997;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] LinphoneAppTheme = {2130903043, 2130903044, 2130903045, 2130903135, 2130903136, 2130903137,
                2130903138, 2130903139, 2130903221, 2130903346, 2130903438, 2130903439, 2130903470, 2130903495,
                2130903496, 2130903497, 2130903498, 2130903500, 2130903843, 2130903844, 2130904085, 2130904086,
                2130904087, 2130904143, 2130904471, 2130904472, 2130904473, 2130904474, 2130904475, 2130904476,
                2130904477, 2130904478, 2130904479, 2130904480, 2130904481, 2130904482, 2130904483, 2130904484,
                2130904485, 2130904486};
        public static int LinphoneAppTheme_accentColor = 0;
        public static int LinphoneAppTheme_accentColorLight30 = 1;
        public static int LinphoneAppTheme_accentTextColor = 2;
        public static int LinphoneAppTheme_backgroundColor = 3;
        public static int LinphoneAppTheme_backgroundColor2 = 4;
        public static int LinphoneAppTheme_backgroundColor3 = 5;
        public static int LinphoneAppTheme_backgroundColor4 = 6;
        public static int LinphoneAppTheme_backgroundContrastColor = 7;
        public static int LinphoneAppTheme_button_background_drawable = 8;
        public static int LinphoneAppTheme_colorPrimary = 9;
        public static int LinphoneAppTheme_darkToolbarBackgroundColor = 10;
        public static int LinphoneAppTheme_darkToolbarTextColor = 11;
        public static int LinphoneAppTheme_dividerColor = 12;
        public static int LinphoneAppTheme_drawableTintColor = 13;
        public static int LinphoneAppTheme_drawableTintColor2 = 14;
        public static int LinphoneAppTheme_drawableTintColor3 = 15;
        public static int LinphoneAppTheme_drawableTintDisabledColor = 16;
        public static int LinphoneAppTheme_drawableTintOverColor = 17;
        public static int LinphoneAppTheme_lightToolbarBackgroundColor = 18;
        public static int LinphoneAppTheme_lightToolbarTextColor = 19;
        public static int LinphoneAppTheme_primarySubtextDarkColor = 20;
        public static int LinphoneAppTheme_primarySubtextLightColor = 21;
        public static int LinphoneAppTheme_primaryTextColor = 22;
        public static int LinphoneAppTheme_secondaryTextColor = 23;
        public static int LinphoneAppTheme_voipBackgroundBWColor = 24;
        public static int LinphoneAppTheme_voipBackgroundColor = 25;
        public static int LinphoneAppTheme_voipCancelledMeetingBackgroundColor = 26;
        public static int LinphoneAppTheme_voipDrawableColor = 27;
        public static int LinphoneAppTheme_voipDrawableColor2 = 28;
        public static int LinphoneAppTheme_voipDrawableDisabledColor = 29;
        public static int LinphoneAppTheme_voipDrawablePressedColor = 30;
        public static int LinphoneAppTheme_voipExtraButtonsBackgroundColor = 31;
        public static int LinphoneAppTheme_voipFormBackgroundColor = 32;
        public static int LinphoneAppTheme_voipFormDisabledFieldBackgroundColor = 33;
        public static int LinphoneAppTheme_voipFormFieldBackgroundColor = 34;
        public static int LinphoneAppTheme_voipMeParticipantBackgroundColor = 35;
        public static int LinphoneAppTheme_voipParticipantBackgroundColor = 36;
        public static int LinphoneAppTheme_voipTextColor = 37;
        public static int LinphoneAppTheme_voipTextColor2 = 38;
        public static int LinphoneAppTheme_voipToolbarBackgroundColor = 39;
        public static int RoundCornersTextureView_alignTopRight = 0;
        public static int RoundCornersTextureView_displayMode = 1;
        public static int RoundCornersTextureView_radius = 2;
        public static int ScrollDot_dotColor = 0;
        public static int ScrollDot_dotCount = 1;
        public static int ScrollDot_dotRadius = 2;
        public static int ScrollDot_itemCount = 3;
        public static int ScrollDot_scrollView = 4;
        public static int ScrollDot_selectedDot = 5;
        public static int ScrollDot_selectedDotColor = 6;
        public static int Settings_checked = 0;
        public static int Settings_hint = 1;
        public static int Settings_image = 2;
        public static int Settings_list_items_names = 3;
        public static int Settings_list_items_values = 4;
        public static int Settings_subtitle = 5;
        public static int Settings_title = 6;
        public static int Settings_value = 7;
        public static int[] RoundCornersTextureView = {2130903095, 2130903467, 2130904101};
        public static int[] ScrollDot = {2130903481, 2130903482, 2130903483, 2130903706, 2130904136, 2130904150,
                2130904151};
        public static int[] Settings = {2130903248, 2130903660, 2130903682, 2130903864, 2130903865, 2130904247,
                2130904399, 2130904460};

        private styleable() {
        }
    }

    public static final class xml {
        public static int file_path = 2132082688;
        public static int network_security_config = 2132082693;
        public static int nfc_tech_filter = 2132082694;

        private xml() {
        }
    }
}
