/*
 * Holds the app's remote configuration: server path sets, display modes, version and page fields,
 * and link strings. Link getters, here and in Buttons, pass their stored strings through
 * replaceTag, which swaps placeholder tags for the current language and the endpoint URLs held in
 * AsyncTaskAPI. The result therefore follows whatever those values are at the moment of the call.
 * Paths returns its four endpoint strings as stored, and PathsList groups three Paths sets. Layout
 * extends two route lists with one fixed entry each on their first read.
 */
package com.ralnozo.android.DDML.object;

import com.ralnozo.android.DDML.AsyncTaskAPI;
import com.ralnozo.android.DDML.IMarkerApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class IMarkerConfig {
	public PathsList server_paths_list;
	public HashMap<String, String> server_target;
	public boolean searchEnabled = false;
	/**
	 * Takes one of the mode constants declared below; both offerMode and merchantMode start as
	 * modePopular.
	 */
	public String offerMode = modePopular;
	public String merchantMode = modePopular;
	public String latest_version;
	public String feature_page;
	public String least_version;
	public String reminder_page;
	public int click_limit = 3;
	public String update_path;
	public boolean demoNativeGrid = true;

	private Paths server_paths;
	/**
	 * Returned by its getter without tag replacement, unlike the string fields.
	 */
	private ArrayList<String> trust_domains;
	private String help;
	private String terms;
	private String QRDisclaimer;

	private Buttons button_urls;

	/**
	 * Mode values for offerMode and merchantMode.
	 */
	public final static String modePopular = "popular";
	public final static String modeAll = "all";
	public final static String modeLatest = "latest";

	/**
	 * Replaces every occurrence of each tag with, in turn, the readable language code, the
	 * storage, web app and membership URLs, and the fixed app string. For example,
	 * "_WEBAPP_/help?l=_LCID_" becomes the web app URL followed by "/help?l=" and the language
	 * code. url must be non-null, because replace is called on it directly, so every field read
	 * through this method must be set first.
	 */
	public static String replaceTag(String url) {
		url = url.replace("_LCID_", IMarkerApplication.changeReadableLanguage(IMarkerApplication.getContext()))
				.replace("_STORAGE_", AsyncTaskAPI.CURRENT_CLOUD_STORAGE_URL)
				.replace("_WEBAPP_", AsyncTaskAPI.CURRENT_WEBAPP_URL)
				.replace("_MEMBERSHIP_", AsyncTaskAPI.CURRENT_MEMBERSHIP_API_URL)
				.replace("_APP_", "4.0.2");

		return url;
	}

	public String getTerms() {
		// Tags are resolved on each read, so the stored text keeps its placeholders and a later
		// change of endpoint URL shows up on the next call.
		return replaceTag(terms);
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	public String getQRDisclaimer() {
		return replaceTag(QRDisclaimer);
	}

	public void setQRDisclaimer(String qRDisclaimer) {
		QRDisclaimer = qRDisclaimer;
	}

	public Buttons getButton_urls() {
		return button_urls;
	}

	public void setButton_urls(Buttons button_urls) {
		this.button_urls = button_urls;
	}

	public ArrayList<String> getTrust_domains() {
		return trust_domains;
	}

	public void setTrust_domains(ArrayList<String> trust_domains) {
		this.trust_domains = trust_domains;
	}

	public String getHelp() {
		return replaceTag(help);
	}

	public void setHelp(String help) {
		this.help = help;
	}

	/**
	 * The endpoint set is returned as stored; its getters do no tag replacement.
	 */
	public Paths getServer_paths() {
		return server_paths;
	}

	public void setServer_paths(Paths server_paths) {
		this.server_paths = server_paths;
	}

	@SuppressWarnings("unused")
	public static class PathsList {
		/**
		 * One endpoint set per environment field.
		 */
		public Paths uat, prod, dev;
	}

	@SuppressWarnings("unused")
	public static class Paths {
		private String API, MEMBERSHIP, STORAGE, WEBAPP;

		/**
		 * Returns url as given, so each getter below yields the stored value unchanged.
		 */
		private String checking(String url) {
			return url;
		}

		public String getSTORAGE() {
			return checking(STORAGE);
		}

		public void setSTORAGE(String sTORAGE) {
			STORAGE = sTORAGE;
		}

		public String getWEBAPP() {
			return checking(WEBAPP);
		}

		public void setWEBAPP(String wEBAPP) {
			WEBAPP = wEBAPP;
		}

		public String getAPI() {
			return checking(API);
		}

		public void setAPI(String aPI) {
			API = aPI;
		}

		public String getMEMBERSHIP() {
			return checking(MEMBERSHIP);
		}

		public void setMEMBERSHIP(String mEMBERSHIP) {
			MEMBERSHIP = mEMBERSHIP;
		}

	}

	/**
	 * Link targets for list and menu buttons. Every getter runs its field through replaceTag, so
	 * each field must be set before its getter is called.
	 */
	@SuppressWarnings("unused")
	public static class Buttons {
		private String top_campaign_list, top_merchant_list, top_article_list, menu_home, menu_my_profile,
				menu_my_favorite, menu_my_inbox, menu_data_protection, menu_help_center, menu_scanning_history,
				feedback_form;

		public String getTop_campaign_list() {
			return replaceTag(top_campaign_list);
		}

		public void setTop_campaign_list(String top_campaign_list) {
			this.top_campaign_list = top_campaign_list;
		}

		public String getTop_merchant_list() {
			return replaceTag(top_merchant_list);
		}

		public void setTop_merchant_list(String top_merchant_list) {
			this.top_merchant_list = top_merchant_list;
		}

		public String getTop_article_list() {
			return replaceTag(top_article_list);
		}

		public void setTop_article_list(String top_article_list) {
			this.top_article_list = top_article_list;
		}

		public String getMenu_home() {
			return replaceTag(menu_home);
		}

		public void setMenu_home(String menu_home) {
			this.menu_home = menu_home;
		}

		public String getMenu_my_profile() {
			return replaceTag(menu_my_profile);
		}

		public void setMenu_my_profile(String menu_my_profile) {
			this.menu_my_profile = menu_my_profile;
		}

		public String getMenu_my_favorite() {
			return replaceTag(menu_my_favorite);
		}

		public void setMenu_my_favorite(String menu_my_favorite) {
			this.menu_my_favorite = menu_my_favorite;
		}

		public String getMenu_my_inbox() {
			return replaceTag(menu_my_inbox);
		}

		public void setMenu_my_inbox(String menu_my_inbox) {
			this.menu_my_inbox = menu_my_inbox;
		}

		public String getMenu_data_protection() {
			return replaceTag(menu_data_protection);
		}

		public void setMenu_data_protection(String menu_data_protection) {
			this.menu_data_protection = menu_data_protection;
		}

		public String getMenu_help_center() {
			return replaceTag(menu_help_center);
		}

		public void setMenu_help_center(String menu_help_center) {
			this.menu_help_center = menu_help_center;
		}

		public String getMenu_scanning_history() {
			return replaceTag(menu_scanning_history);
		}

		public void setMenu_scanning_history(String menu_scanning_history) {
			this.menu_scanning_history = menu_scanning_history;
		}

		public String getFeedback_form() {
			return replaceTag(feedback_form);
		}

		public void setFeedback_form(String feedback_form) {
			this.feedback_form = feedback_form;
		}

	}

	/**
	 * Two route-name lists, each extended once with a fixed entry on its first read. The boolean
	 * flags record that the entry was added, so later reads do not add it again.
	 */
	public static class Layout {
		private boolean initNoControl = false, initHasControl = false;
		private ArrayList<String> no_control;
		private ArrayList<String> has_control;

		public ArrayList<String> getNo_control() {
			// The list must be set before the first read. A list set after that read does not get
			// the entry, because the flag is never cleared.
			if (!initNoControl) {
				no_control.add("NewDetails");
				initNoControl = true;
			}
			return no_control;
		}

		public void setNo_control(ArrayList<String> no_control) {
			this.no_control = no_control;
		}

		public ArrayList<String> getHas_control() {
			// Same one-time pattern as getNo_control, adding "Offer/Details" on the first read
			// only.
			if (!initHasControl) {
				boolean demoNativeGrid = IMarkerApplication.config.demoNativeGrid;
				has_control.add("Offer/Details");
				initHasControl = true;
			}
			return has_control;
		}

		public void setHas_control(ArrayList<String> has_control) {
			this.has_control = has_control;
		}

	}

}
