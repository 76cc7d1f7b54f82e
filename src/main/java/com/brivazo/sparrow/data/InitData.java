/*
 * Holds a configuration result made up of default and landing pages, update details, a whiteList
 * of strings and apps offered for download. Result starts with defaultPage set from
 * ConfigUtil.DEFAULT_PAGE and with empty lists, so those getters return non-null values unless the
 * fields are replaced. Update and its Info are inner classes, so every Info belongs to an
 * enclosing Update instance; AppInfo reuses that Info type.
 */
package com.brivazo.sparrow.data;

import com.brivazo.sparrow.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;

public class InitData extends MGBaseData {

	public Result getResult() {
		return result;
	}
	private Result result;

	public class Update {
		private String url;
		private int versionCode;
		private  boolean needUpdate = false;
		private Info info;

		public class Info {
			private String title;
			private String msg;
			private String leftBtn;
			private String rightBtn;

			public String getTitle() {
				return title;
			}

			public String getMsg() {
				return msg;
			}

			public String getLeftBtn() {
				return leftBtn;
			}

			public String getRightBtn() {
				return rightBtn;
			}
		}

		public boolean isNeedUpdate() {
			return needUpdate;
		}

		public int getVersionCode() {
			return versionCode;
		}



		public String getUrl() {
			return url;
		}

		public Info getInfo() {
			return info;
		}
	}

	public static class Result {
		private String defaultPage = ConfigUtil.DEFAULT_PAGE;
		private String landingPage;
		private Update update;
		private List<String> whiteList = new ArrayList<String>();
		private List<AppInfo> apkDownload = new ArrayList<>();

		public String getDefaultPage() {
			return defaultPage;
		}

		public String getLandingPage() {
			return landingPage;
		}

		public Update getUpdate() {
			return update;
		}

		public List<String> getWhiteList() {
			return whiteList;
		}

		public List<AppInfo> getApkDownload() {
			return apkDownload;
		}
	}

	public static class AppInfo {
		private String appName;
		private String pkgName;
		private int versionCode;
		private String url;
		private Update.Info info;

		public Update.Info getInfo() {
			return info;
		}

		public void setInfo(Update.Info info) {
			this.info = info;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public void setPkgName(String pkgName) {
			this.pkgName = pkgName;
		}

		public void setVersionCode(int versionCode) {
			this.versionCode = versionCode;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getAppName() {
			return appName;
		}

		public String getPkgName() {
			return pkgName;
		}

		public int getVersionCode() {
			return versionCode;
		}

		public String getUrl() {
			return url;
		}

		/**
		 * Equality uses only pkgName and versionCode and ignores appName, url and info, so two
		 * entries for the same package and version match even with different urls.
		 * MGApkDownloadManager relies on this for its downloading list.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			AppInfo appInfo = (AppInfo) o;

			if (versionCode != appInfo.versionCode) return false;
			if (pkgName != null ? !pkgName.equals(appInfo.pkgName) : appInfo.pkgName != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Example: a null pkgName with versionCode 5 gives 31*0+5 = 5.
			int result = pkgName != null ? pkgName.hashCode() : 0;
			result = 31 * result + versionCode;
			return result;
		}
	}
}
