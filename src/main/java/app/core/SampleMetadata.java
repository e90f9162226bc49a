/*
 * Collects JSON records about detected files into batches and hands each batch to the download
 * manager for upload. A caller opens a batch with createEntry(token), adds one record per
 * detection with appendSample, and ends with submit. submit removes the batch and queues it only
 * when a stored boolean setting allows uploads and the batch holds at least one record. Each
 * record carries the engine label, SHA-1, a device identifier generated once and kept in settings,
 * OS, SDK and app info and the detection name. Package targets also get package name, permissions,
 * signatures and installer, plus their signing certificate and manifest extracted to temporary
 * files and Base64-encoded.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.telteno.ufo.Infection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SampleMetadata {
	/**
	 * Wraps a batch so the uploader posts it as the body to a fixed endpoint name; the constructor
	 * stores the JSONObject it is given as is.
	 */
	final class SampleUploadRequest implements ReportUploader.ResultSource {
		private final JSONObject object;

		SampleUploadRequest(JSONObject jsonData) {
			this.object = jsonData;
		}

		@Override
		public final String getEndpoint() {
			return "android_ultralight_sample";
		}

		@Override
		public final JSONObject getBody() {
			return this.object;
		}
	};

	/**
	 * Open batches keyed by caller-chosen tokens; each value is an object holding a files array.
	 */
	private HashMap<Long, JSONObject> metadata;
	private Context context;
	private String filesDir;

	public SampleMetadata(Context context) {
		this.context = context;
		// Base directory for the temporary files extracted under tmp/.
		this.filesDir = this.context.getFilesDir().getAbsolutePath();
		this.metadata = new HashMap<Long, JSONObject>();
	}

	/**
	 * Returns false if the token is already open, so an existing batch is never replaced: a second
	 * createEntry(5) leaves the first batch for 5 untouched.
	 */
	synchronized public final boolean createEntry(long token) {
		if (!this.metadata.containsKey(token)) {
			JSONObject container = new JSONObject();
			try {
				container.put("files", new JSONArray());
			} catch(JSONException failed) {
				return false;
			}
			this.metadata.put(token, container);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false when the token has no batch or any JSON step throws; a failed record is never
	 * added, because files.put runs last.
	 */
	synchronized public final boolean appendSample(long token, Infection infections, ScanTarget target, ScanReport result) {
		JSONObject container = this.metadata.get(token);
		if (container != null) {
			JSONArray files = null;
			try {
				files = container.getJSONArray("files");
				if (files == null)
					return false;
				JSONObject fileObject = new JSONObject();
				fileObject.put("type", "samplemeta-v1");
				// Step 1.) Note up whether this is Lynx or the online engine
				fileObject.put("engine", result.level == ScanEngine.ScanResult.ResultLevel.SCANBOX ? "Lynx" : "F-Secure Online");
				// Step 2.) SHA1
				fileObject.put("sha1", target.getSha1());
				// Step 3.) unique device identifier
				Settings2 settings = Settings2.getInstance();
				// The identifier is created on first use and saved, so later records reuse it.
				String uuid = settings.getString("ULSETT_z26");
				if (TextUtils.isEmpty(uuid)) {
					uuid = UUID.randomUUID().toString();
					settings.setString("ULSETT_z26", uuid);
				}
				fileObject.put("uuid", uuid);
				// Step 4.) test flag
				fileObject.put("test_call", Settings2.getInstance().getBoolean("ULSETT_a4") ? 1 : 0);
				// Step 5.) client OS
				fileObject.put("client_os", DeviceInfo.createOsInfo());
				// Step 6.) client component
				fileObject.put("component", DeviceInfo.createSdkInfo());
				// Step 7.) client product
				fileObject.put("fs_product", DeviceInfo.createAppInfo(this.context));
				// Step 8.) encode detections and other relevant result types
				JSONArray detections = new JSONArray();
				// Each record gets one detection element, named from infections.details, with
				// disinfect fixed to none.
				JSONObject detectionElement = new JSONObject();
				detectionElement.put("name", infections.details);
				detectionElement.put("disinfect", "none");
				detectionElement.put("detected", true);

				detections.put(detectionElement);

				fileObject.put("detections", detections);

				// Only package targets get APK data; the cast to ApkFile relies on PACKAGE_TYPE
				// targets being ApkFile instances.
				if (target.getType() == ScanTarget.ScanTargetType.PACKAGE_TYPE) {
					fileObject.put("apk", buildApkInfo((ApkFile) target));
					JSONObject androidFiles = new JSONObject();
					androidFiles.put("timestamp", new File(target.getPath()).lastModified());
					androidFiles.put("filename", target.getPath());
					// readCertificate and readManifest return an empty string when extraction or
					// reading fails, so the record still gets these keys.
					String certificate = readCertificate(target);
					androidFiles.put("signature", certificate);
					androidFiles.put("sha1", target.getSha1());
					String manifest = readManifest(target);
					androidFiles.put("manifest", manifest);
					fileObject.put("android_files", androidFiles);
				}

				files.put(fileObject);
				return true;
			} catch(JSONException failed) {

			}
		}
		return false;
	}

	/**
	 * The batch is removed before the upload is tried, so it is dropped even when uploads are off
	 * or it has no records; an unknown token does nothing.
	 */
	synchronized public final void submit(long token) {
		JSONObject container = this.metadata.get(token);
		if (container == null)
			return;
		this.metadata.remove(token);
		upload(container);
	}

	/**
	 * Returns the queued upload's Future, or null when the setting is off, the files array is
	 * empty or missing.
	 */
	private Future<Integer> upload(JSONObject container) {
		if (!Settings2.getInstance().getBoolean("ULSETT_a6"))
			return null;
		try {
			JSONArray files = container.getJSONArray("files");
			if (files.length() > 0) {
				return DownloadManager.getInstance().submit(new SampleUploadRequest(container));
			}
		} catch (JSONException ignore) {
		}
		return null;
	}

	/**
	 * A JSONException stops the filling at the failing key and keeps the keys already set.
	 */
	private static JSONObject buildApkInfo(ApkFile aFile) {
		JSONObject object = new JSONObject();
		try {
			object.put("mf.packagename", aFile.getPackageName());
			object.put("mf.permissions", toJsonArray(aFile.getPermissions()));
			object.put("cert", buildComponentList(aFile));
			object.put("installer", aFile.getInstaller());
		} catch (JSONException e) {
			e.getMessage();
		}
		return object;
	}

	private static JSONArray toJsonArray(Set<String> set) {
		JSONArray array = new JSONArray();
		if (set != null && !set.isEmpty()) {
			for (String string: set)
				array.put(string);
		}
		return array;
	}

	private static JSONArray buildComponentList(ApkFile aFile) {
		JSONArray array = new JSONArray();
		Set<ApkFile.SignatureInfo> component = aFile.loadSignatures();
		if (component != null) {
			for (ApkFile.SignatureInfo ci : component)
				array.put(ci.signature);
		}
		return array;
	}

	private String readManifest(ScanTarget target) {
		String manifestBase64Part = "";
		String targetPath = target.getPath();
		try {
			// Extracts the manifest entry to a fixed temporary path, reads it into a buffer sized
			// from the file length, and Base64-encodes it without line breaks; the file is deleted
			// only after a successful read.
			final String targetManifest = filesDir + "/tmp/MANIFEST.MF";
			LearnMoreConfig.extractJarEntries(targetPath, "META-INF/MANIFEST.MF", targetManifest);
			File manifestFile = new File(targetManifest);

			FileReader reader = new FileReader(manifestFile);
			char[] buffer = new char[(int)manifestFile.length()];
			reader.read(buffer);
			reader.close();
			manifestBase64Part = Base64.encodeToString((new String(buffer)).getBytes(), Base64.NO_WRAP);
			manifestFile.delete();
		} catch (IOException e) {
			e.getMessage();
		} catch (SecurityException e) {
		}
		return manifestBase64Part;
	}

	private String readCertificate(ScanTarget target) {
		String certBase64Part = "";
		String targetPath = target.getPath();
		try {
			// Same steps as readManifest, but the certificate is read as raw bytes and encoded
			// directly.
			final String targetCert = filesDir + "/tmp/unpacked_CERT.RSA";
			LearnMoreConfig.extractJarEntries(targetPath, "META-INF/CERT.RSA", targetCert);
			File certificateFile = new File(targetCert);

			FileInputStream reader = new FileInputStream(certificateFile);
			byte[] buffer = new byte[(int)certificateFile.length()];
			reader.read(buffer);
			reader.close();
			certBase64Part = Base64.encodeToString(buffer, Base64.NO_WRAP);
			certificateFile.delete();
		} catch (IOException e) {
			e.getMessage();
		} catch (SecurityException e) {
		}
		return certBase64Part;
	}
}
