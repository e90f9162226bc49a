/*
 * Replaces the content of a web navigation with an HTML block page built from bundled assets when
 * the navigation carries a blocking error code or a blocked category.
 * BlockPageInterceptor.handleRequest picks a BlockReason and draws a random positive token. It
 * then has buildBlockPage fill the template's placeholders with style, localized strings, icon,
 * token, site root, footer and orientation. For browsing-protection blocks, the token and URL are
 * saved per ViewHandle so parseViewIdFromUrl can later match a URL fragment against that token.
 * The singleton guards its two per-view maps with its own lock, and the interceptor signals
 * completion through a one-shot latch.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.telteno.ms.tracking.BrowserTrackingHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

final class BlockPageManager
{
	/**
	 * Created lazily by the synchronized getInstance; later calls ignore their context argument.
	 */
	private static BlockPageManager instance;
	private final Context context;
	/**
	 * Supplies the per-page tokens written into the block page and stored in viewEntries.
	 */
	private final Random random;
	/**
	 * Holds each view's token and blocked URL, written only for browsing-protection pages; it is
	 * read and changed only inside synchronized methods.
	 */
	private final HashMap<ViewHandle, TokenUrlPair<Long, String>> viewEntries;
	/**
	 * Filled by putUrl and emptied by takeUrl; forget and clearAll drop these entries together
	 * with viewEntries.
	 */
	private final HashMap<ViewHandle, String> viewUrls;
	private final String blockUrlPrefix = "http://urltolaunchfsmsbuyintent/";
	
	private BlockPageManager(final Context context) {
		this.context = context;
		this.random = new SecureRandom();
		this.viewEntries = new HashMap<ViewHandle, TokenUrlPair<Long, String>>();
		this.viewUrls = new HashMap<ViewHandle, String>();
	}
	
	static synchronized BlockPageManager getInstance(final Context context) {
		if (BlockPageManager.instance == null) {
			// Keeping the application context stops the singleton from holding on to a
			// shorter-lived context such as an activity.
			BlockPageManager.instance = new BlockPageManager(context.getApplicationContext());
		}
		return BlockPageManager.instance;
	}
	
	/**
	 * Returns the stored token only if the host equals the string decoded from the table, the
	 * fragment parses as a long, and that long equals this view's token. Any other case yields 0:
	 * no entry, a bad URL, no fragment or a non-numeric fragment. For example, with token 42 the
	 * fragment "42" returns 42 and "43" returns 0. Tokens are at least 1, so 0 can never be
	 * mistaken for a match.
	 */
	final long parseViewIdFromUrl(final ViewHandle viewHandle, final String url) {
		final TokenUrlPair<Long, String> tu = this.getViewEntry(viewHandle);
		if (tu == null) {
			return 0L;
		}
		try {
			final URI uri = new URI(url);
			final String host = uri.getHost();
			if (host != null) {
				final byte hostLength = lookupTable[16];
				final byte hostIndex = (byte) -lookupTable[8];
				if (decodeTableString(hostLength, hostIndex, (byte) (hostIndex - 2)).equals(host) && uri.getFragment() != null) {
					final long parseLong = Long.parseLong(uri.getFragment());
					if (parseLong == tu.token) {
						return parseLong;
					}
				}
			}
		}
		catch (URISyntaxException | NumberFormatException e) {}
		return 0L;
	}
	
	/**
	 * Builds a page whose zero-delay meta refresh sends the view to s. HTML-encoding stops a quote
	 * in s from closing the content attribute, and a null s becomes the text "null". Returns null
	 * only if UTF-8 is unsupported.
	 */
	static WebResourceResponse createRedirectResponse(final String s) {
		final String format = String.format("<html> <head><meta http-equiv=\"refresh\" content=\"0; url=%s\" /></head></html>", TextUtils.htmlEncode(String.valueOf(s)));
		try {
			return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(format.getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException ignored) {
			return null;
		}
	}
	
	/**
	 * Only an exact match counts, so the same URL with a query, fragment or extra path returns
	 * false.
	 */
	static boolean isBlockPageUrl(final String s) {
		return "http://urltolaunchfsmsbuyintent/".equals(s);
	}
	
	final synchronized void clearAll() {
		this.viewEntries.clear();
		this.viewUrls.clear();
	}
	
	/**
	 * Runs at the start of every intercepted navigation, so a token from an earlier page in the
	 * same view cannot be matched afterwards.
	 */
	private synchronized void forget(final ViewHandle viewHandle) {
		this.viewEntries.remove(viewHandle);
		this.viewUrls.remove(viewHandle);
	}
	
	private synchronized void putViewEntry(final ViewHandle viewHandle, final TokenUrlPair<Long, String> tokenUrlPair) {
		this.viewEntries.put(viewHandle, tokenUrlPair);
	}
	
	private synchronized TokenUrlPair<Long, String> getViewEntry(final ViewHandle viewHandle) {
		return this.viewEntries.get(viewHandle);
	}
	
	/**
	 * Removes the entry while returning it, so a second call for the same view returns null.
	 */
	final synchronized TokenUrlPair<Long, String> takeViewEntry(final ViewHandle viewHandle) {
		return this.viewEntries.remove(viewHandle);
	}
	
	final synchronized void putUrl(final ViewHandle viewHandle, final String s) {
		this.viewUrls.put(viewHandle, s);
	}
	
	/**
	 * Like takeViewEntry, each stored URL can be taken only once.
	 */
	final synchronized String takeUrl(final ViewHandle viewHandle) {
		return this.viewUrls.remove(viewHandle);
	}
	
	/**
	 * Returns null for a null reason, for an IOException while reading any asset, including one
	 * rethrown by the template loader, or for an unsupported charset. Any other throwable escapes
	 * unchecked through sneakyThrow. Each replace runs on the previous result, so text inserted
	 * earlier, such as localized strings, is also searched for later markers like blockedSiteUrl.
	 */
	private WebResourceResponse buildBlockPage(final BlockReason blockReason, final String url, final long viewId) {
		try {
			if (blockReason == null) {
				return null;
			}
			String style;
			String footer;
			String icon;
			String template;
			InputStream stream = null;
			try {
				stream = this.context.getAssets().open("inline/inline_style.css");
				new Scanner(stream, "UTF-8").useDelimiter("\\A");
				// The "\A" delimiter makes next() return the whole stream as one token; an empty
				// asset has no token, which gives "".
				final Scanner styleScanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
				style = styleScanner.hasNext() ? styleScanner.next() : "";
				if (stream != null) {
					try {
						stream.close();
					}
					catch (IOException ex) {
						ex.getMessage();
					}
				}
				stream = this.context.getAssets().open("inline/inline_footer.base64");
				final Scanner footerScanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
				footer = footerScanner.hasNext() ? footerScanner.next() : "";
				if (stream != null) {
					try {
						stream.close();
					}
					catch (IOException ex) {
						ex.getMessage();
					}
				}
				final AssetManager context_assets = this.context.getAssets();
				// NOT_ACTIVATED and SUBSCRIPTION_EXPIRED return false here and get the attention
				// icon; every other reason gets the warning icon.
				final String iconRelativePath = blockReason.shouldShowPage() ? "inline/inline_warning_icon.base64" : "inline/inline_attention_icon.base64";
				stream = context_assets.open(iconRelativePath);
				final Scanner iconScanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
				icon = iconScanner.hasNext() ? iconScanner.next() : "";
				if (stream != null) {
					try {
						stream.close();
					}
					catch (IOException ex) {
						ex.getMessage();
					}
				}
				final AssetManager pageAssets = this.context.getAssets();
				final String pathString = blockReason.path.toString();
				// The page template is opened through a loader resolved by reflection.
				try {
					final Object[] args = new Object[2];
					args[1] = pathString;
					// The argument order matches the (AssetManager, String) parameter list looked
					// up on the next line.
					args[0] = pageAssets;
					stream = (InputStream) ((Class<?>) AssetLoader.resolveClass('\u3ff3', 5, 0))
							.getMethod("\u02ce", AssetManager.class, String.class).invoke(null, args);
				}
				catch (Throwable t) {
					// Unwraps the invocation wrapper so the loader's own exception is rethrown; an
					// IOException then reaches the catch below and yields null.
					final Throwable cause = t.getCause();
					if (cause != null) {
						throw cause;
					}
					throw t;
				}
				final Scanner templateScanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
				template = templateScanner.hasNext() ? templateScanner.next() : "";
			}
			catch (IOException ex) {
				return null;
			}
			finally {
				// Closes the template stream, or whichever asset stream was open when a failure
				// occurred.
				if (stream != null) {
					try {
						stream.close();
					}
					catch (IOException ex) {
						ex.getMessage();
					}
				}
			}
			Object withStyle;
			try {
				final Object[] array = {"/*style*/", style};
				// String.replace changes every occurrence of the marker, not only the first.
				withStyle = String.class.getMethod("replace", CharSequence.class, CharSequence.class).invoke(template, array);
			}
			catch (Throwable t) {
				final Throwable cause = t.getCause();
				if (cause != null) {
					throw cause;
				}
				throw t;
			}
			final StringBuffer sb = new StringBuffer();
			// Each value is htmlEncoded because it sits in a single-quoted script literal; an
			// apostrophe becomes &#39; and cannot end the literal.
			sb.append("var StringResources = {TITLE:'").append(TextUtils.htmlEncode(this.context.getString(2131689667))).append("',PARENTAL_CONTROL_TITLE:'").append(TextUtils.htmlEncode(this.context.getString(2131690054))).append("',ALT_WARNING:'").append(TextUtils.htmlEncode(this.context.getString(2131689656))).append("',HEADING:'").append(TextUtils.htmlEncode(this.context.getString(2131689661))).append("',PARENTAL_CONTROL_HEADING:'").append(TextUtils.htmlEncode(this.context.getString(2131690043))).append("',MESSAGE:'").append(TextUtils.htmlEncode(this.context.getString(2131689664))).append("',PARENTAL_CONTROL_MESSAGE:'").append(TextUtils.htmlEncode(this.context.getString(2131690046))).append("',BACK:'").append(TextUtils.htmlEncode(this.context.getString(2131689658)));
			// Some of the literal's text between values comes from decodeTableString rather than
			// inline text, so lookupTable must not change.
			final byte backLength = lookupTable[16];
			final byte backIndex = lookupTable[4];
			sb.append(decodeTableString(backLength, backIndex, (byte) (backIndex | 0x24))).append(TextUtils.htmlEncode(this.context.getString(2131689659))).append("',GO_HOME:'").append(TextUtils.htmlEncode(this.context.getString(2131689660)));
			final byte homeLength = lookupTable[16];
			final byte homeIndex = (byte) (homeLength - 1);
			sb.append(decodeTableString(homeLength, homeIndex, (byte) (homeIndex | 0x27))).append(TextUtils.htmlEncode(this.context.getString(2131689666))).append("',IMSI_NOT_ALLOWED_TITLE:'").append(TextUtils.htmlEncode(this.context.getString(2131689935))).append("',APP_NAME_LONG:'").append(TextUtils.htmlEncode("Acme Guard"));
			final byte appLength = lookupTable[16];
			final byte appIndex = appLength;
			sb.append(decodeTableString(appLength, appIndex, (byte) (appIndex | 0x26))).append(TextUtils.htmlEncode("Acme Guard Browser")).append("',IMSI_NOT_ALLOWED:'").append(TextUtils.htmlEncode(this.context.getString(2131689934))).append("',TITLE_ACTIVATE:'").append(TextUtils.htmlEncode(this.context.getString(2131689498))).append("',CONTENT_ACTIVATE:'").append(TextUtils.htmlEncode(this.context.getString(2131690069))).append("',BUTTON_ACTIVATE:'").append(TextUtils.htmlEncode(this.context.getString(2131689491))).append("',TITLE_EXPIRED:'").append(TextUtils.htmlEncode(this.context.getString(2131690280))).append("',CONTENT_EXPIRED_BUY1:'").append(TextUtils.htmlEncode(this.context.getString(2131690211))).append("',CONTENT_EXPIRED_BUY2:'").append(TextUtils.htmlEncode(this.context.getString(2131690271))).append("',BUTTON_EXPIRED_BUY:'").append(TextUtils.htmlEncode(this.context.getString(2131689668))).append("'}");
			Object withStrings;
			try {
				final Object[] array = {"/*StringResources*/", sb};
				withStrings = String.class.getMethod("replace", CharSequence.class, CharSequence.class).invoke(withStyle, array);
			}
			catch (Throwable t) {
				final Throwable cause = t.getCause();
				if (cause != null) {
					throw cause;
				}
				throw t;
			}
			Object withIcon;
			try {
				final Object[] array = {"/*icon*/", icon};
				withIcon = String.class.getMethod("replace", CharSequence.class, CharSequence.class).invoke(withStrings, array);
			}
			catch (Throwable t) {
				final Throwable cause = t.getCause();
				if (cause != null) {
					throw cause;
				}
				throw t;
			}
			// A positive long prints as plain digits, so it can be inserted without encoding.
			final String value = Long.toString(viewId);
			Object withViewId;
			try {
				final Object[] array = {"/*viewId*/", value};
				withViewId = String.class.getMethod("replace", CharSequence.class, CharSequence.class).invoke(withIcon, array);
			}
			catch (Throwable t) {
				final Throwable cause = t.getCause();
				if (cause != null) {
					throw cause;
				}
				throw t;
			}
			// Only the scheme and host of the blocked URL reach the page; its path and query are
			// left out.
			final String urlPath = siteRootOf(url);
			Object withSite;
			try {
				final Object[] array = {"blockedSiteUrl", urlPath};
				withSite = String.class.getMethod("replace", CharSequence.class, CharSequence.class).invoke(withViewId, array);
			}
			catch (Throwable t) {
				final Throwable cause = t.getCause();
				if (cause != null) {
					throw cause;
				}
				throw t;
			}
			Object withFooter;
			try {
				final Object[] array = {"/*footer*/", footer};
				withFooter = String.class.getMethod("replace", CharSequence.class, CharSequence.class).invoke(withSite, array);
			}
			catch (Throwable t) {
				final Throwable cause = t.getCause();
				if (cause != null) {
					throw cause;
				}
				throw t;
			}
			String orientation;
			// Reads the orientation once, when the page is built; "l" or "p" replaces the
			// initialBodyOrientaion marker, spelled as in the template.
			if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				orientation = "l";
			}
			else {
				orientation = "p";
			}
			Object withOrientation;
			try {
				final Object[] array = {"initialBodyOrientaion", orientation};
				withOrientation = String.class.getMethod("replace", CharSequence.class, CharSequence.class).invoke(withFooter, array);
			}
			catch (Throwable t) {
				final Throwable cause = t.getCause();
				if (cause != null) {
					throw cause;
				}
				throw t;
			}
			byte[] array5;
			try {
				try {
					final Object[] array = {"UTF-8"};
					// Calls a String method whose name comes from decodeTableString, passing the
					// charset name; its byte[] result becomes the response body.
					array5 = (byte[]) String.class.getMethod(decodeTableString((byte) (lookupTable[16] - 1), lookupTable[40], lookupTable[39]), String.class).invoke(withOrientation, array);
				}
				catch (Throwable t) {
					final Throwable cause = t.getCause();
					if (cause != null) {
						throw cause;
					}
					throw t;
				}
			}
			catch (UnsupportedEncodingException ex) {
				return null;
			}
			return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(array5));
		}
		catch (Throwable t) {
			// Lets checked throwables from the reflective calls leave without a throws clause,
			// keeping their original type.
			throw sneakyThrow(t);
		}
	}
	
	private static String siteRootOf(final String url) {
		final StringBuilder sb = new StringBuilder();
		try {
			final URI uri = new URI(TextUtils.htmlEncode(url));
			sb.append(uri.getScheme()).append("://").append(uri.getHost());
		}
		catch (URISyntaxException ex) {
			final Uri uri = Uri.parse(TextUtils.htmlEncode(url));
			sb.append(uri.getScheme()).append("://").append(uri.getHost());
		}
		return sb.toString();
	}
	
	// Rethrows a checked throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable is thrown unchanged; the
		// return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
	
	/**
	 * An inner class bound to its manager. Each handleRequest call leaves response and
	 * sanitizedUrl for the caller, then counts down done; the latch starts at 1, so only the first
	 * call releases waiters.
	 */
	final class BlockPageInterceptor implements NavigationListener {
	
		private BlockPageManager owner;
		/**
		 * Set only for category 6, when UrlUtils.sanitize returns a non-null URL that differs from
		 * the original; otherwise it stays null.
		 */
		String sanitizedUrl;
		private String blockCategory;
		/**
		 * Counted down in a finally block, so waiters are released even if building the page
		 * throws.
		 */
		final CountDownLatch done;
		WebResourceResponse response;
	
		/**
		 * The byte argument is ignored; this constructor only forwards to the private one.
		 */
		BlockPageInterceptor(final byte b) {
			this();
		}
	
		private BlockPageInterceptor() {
			super();
			this.owner = BlockPageManager.this;
			this.done = new CountDownLatch(1);
			this.response = null;
		}
	
		@Override
		public final void handleRequest(final NavigationInfo navigationInfo) {
			// Clears the previous call's results before anything can throw.
			this.response = null;
			this.sanitizedUrl = null;
			this.blockCategory = null;
			final ViewHandle viewHandle = navigationInfo.getViewHandle();
			final String url = navigationInfo.getUrl();
			try {
				this.owner.forget(viewHandle);
				BlockReason blockReason = null;
				final int errorCode = navigationInfo.getErrorCode();
				// Error codes take priority over the category: -6, -7 and -8 map to reasons, and
				// any other nonzero code falls through to the category check.
				if (errorCode != 0) {
					if (errorCode == -6) {
						blockReason = BlockPageManager.BlockReason.IMSI_NOT_ALLOWED;
					}
					else if (errorCode == -7) {
						blockReason = BlockPageManager.BlockReason.NOT_ACTIVATED;
					}
					else if (errorCode == -8) {
						blockReason = BlockPageManager.BlockReason.SUBSCRIPTION_EXPIRED;
					}
				}
				if (blockReason == null) {
					final int category = navigationInfo.getCategory();
					// Only categories 3 and 2 set blockCategory, so only these blocks are reported
					// to tracking; error-code reasons leave it null.
					if (category == 3) {
						blockReason = BlockPageManager.BlockReason.BROWSINGPROTECTION;
						this.blockCategory = "malicious";
					}
					else if (category == 2) {
						blockReason = BlockPageManager.BlockReason.PARENTAL_CONTROL;
						this.blockCategory = "blocked_by_PC";
					}
					else if (category == 6) {
						final String url2 = navigationInfo.getUrl();
						final String sanitize = UrlUtils.sanitize(url2);
						if (sanitize != null && !sanitize.equals(url2)) {
							this.sanitizedUrl = sanitize;
						}
					}
				}
				if (blockReason != null) {
					// nextDouble lies in [0, 1), so n falls between 1 and Long.MAX_VALUE and is
					// never 0; for example, 0.5 gives about 4.61e18 plus 1.
					final long n = 1L + (long) (this.owner.random.nextDouble() * 9.223372036854776E18);
					this.response = this.owner.buildBlockPage(blockReason, url, n);
					// The token is saved and the display tracked only when a page was actually
					// built.
					if (this.response != null) {
						if (blockReason == BlockPageManager.BlockReason.BROWSINGPROTECTION) {
							// Other reasons store no token, so parseViewIdFromUrl returns 0 for
							// this view, since forget already cleared it.
							this.owner.putViewEntry(viewHandle, new TokenUrlPair<Long, String>(n, url));
						}
						if (this.blockCategory != null) {
							BrowserTrackingHelper.trackBlockPageShown(this.owner.context, this.blockCategory, "fs_browser");
						}
					}
				}
			}
			finally {
				this.done.countDown();
			}
		}
	}
	
	/**
	 * Each constant names its page template under inline/, and shouldShowPage chooses the warning
	 * or attention icon.
	 */
	enum BlockReason
	{
		BROWSINGPROTECTION("inline_blockpage.html"),
		PARENTAL_CONTROL("inline_pc_blockpage.html"),
		IMSI_NOT_ALLOWED("inline_imsi_not_allowed.html"),
		NOT_ACTIVATED("inline_subscription_not_activated.html") {
			@Override
			final boolean shouldShowPage() {
				return false;
			}
		},
		SUBSCRIPTION_EXPIRED("inline_subscription_expired.html") {
			@Override
			final boolean shouldShowPage() {
				return false;
			}
		};
	
		/**
		 * One mutable builder per constant, shared by every caller; buildBlockPage only reads it
		 * through toString.
		 */
		StringBuilder path;
	
		private BlockReason(final String s) {
			this.path = new StringBuilder();
			this.path.append("inline/").append(s);
		}
	
		boolean shouldShowPage() {
			return true;
		}
	}
	
	/**
	 * Supplies both the source bytes and the length and index arguments for decodeTableString, so
	 * changing any value changes every decoded string.
	 */
	private static final byte[] lookupTable = new byte[]{
			88, 69, 50, 107, 3, 37, -16, 13, -2, -13, 3, -9, 22, -13, -13, 5, 1, -27, -21, 3, 20, 14, -5,
			6, -6, -16, 11, 11, -19, -15, 10, -10, -13, -21, -5, -8, 6, -7, -12, 7, 4, -17, 11, -19, 11, 9, -4, -24, 22, 3, 23,
			7, 4, -17, 11, 11, -32, 11, 9, -4, -24, 22, -33, -21, -4, 13, -52, 53, -7, -17, 12};
	
	// Builds a string from running sums over the lookup table.
	private static String decodeTableString(byte startValue, short startIndex, byte primeValue) {
		// The output has 8 times (startValue plus 1) bytes, so startValue 0 gives 8. The first
		// byte is 117 minus twice primeValue, and each later byte adds table[index] plus 2 to the
		// previous one. Reading starts at index startIndex times 15 plus 4, and a start too close
		// to the end would run past the table.
		int value = 117 - primeValue * 2;
		int count = 0;
		final int length = (startValue << 3) + 8;
		final byte[] table = lookupTable;
		int index = startIndex * 15 + 4;
		final byte[] bytes = new byte[length];
		while (true) {
			bytes[count++] = (byte) value;
			if (count == length) {
				// The hibyte constructor with 0 turns each byte into a char whose high byte is
				// zero.
				return new String(bytes, 0);
			}
			value = table[index] + value + 2;
			index++;
		}
	}
}
