/*
 * App-wide constants plus public static flags that screens read and write with no locking. The
 * login flag is set by the splash and photo-publish screens after a successful auth and read when
 * screens start or resume, so a sign-in on one screen is seen by all the others.
 */
package ssyx.MiShang;

public final class MS
{
	public static final String TAG = "Mishang";
	public static final String NET = "Connect Info";
	public static int msg_num;
	public static boolean hasNewFeed;
	/**
	 * Sent as user_id with each photo upload request.
	 */
	public static String userId;
	public static int netState = 0;
	public static boolean isLogin = false;
	public static boolean isRelogin = false;
	public static boolean isRegister = false;
	public static boolean avatarChanged = false;

	public static boolean isReloadBoards = false;
	public static boolean isReloadPins = false;
	public static boolean isReloadLikes = false;

	/**
	 * _COM has no trailing slash and the API and media paths are built on it; COM is the same base
	 * ending in a slash.
	 */
	public static final class url
	{
		public static final String _COM = "http://www.photoboard.example";
		public static final String COM = "http://www.photoboard.example/";
		public static final String ENTRY = _COM + "/api/";
		public static final String _MEDIA = _COM + "/media";
		public static final String MEDIA = _MEDIA + "/";
	}

	/**
	 * Intent action strings; upload is passed to startService by the publish screen and
	 * data_downloader by the splash screen.
	 */
	public static final class action
	{
		public static final String background_auth = "com.mishang.service.BACKGROUND_AUTH";
		public static final String data_downloader = "com.mishang.service.BACKGROUND_DATA";
		public static final String data_done = "com.mishang.action.BACKGROUND_DATA_DONE";
		public static final String image_done = "com.mishang.action.BACKGROUND_IMAGE_DONE";
		public static final String download_avatar = "com.mishang.service.DOWNLOAD_AVATAR";
		public static final String del_cache = "com.mishang.service.DEL_CACHE";
		public static final String notify = "com.mishang.service.NOTIFICATION_AND_NEW_FEED";
		public static final String upload = "com.mishang.service.UPLOAD";
	}

	public static final class nid
	{
		public static final int upload = 1;
		public static final int delcache = 2;
		public static final int msg = 3;
	}

	public static final class values
	{
		public static final String cache_file_ext = ".msh";
		public static final String default_img_name = "*.jpg";
		public static final String push_pic_name = "tempwallpaperimg";
		public static final int avatarSize = 128;
	}

}
