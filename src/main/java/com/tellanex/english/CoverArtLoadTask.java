/*
 * Background runnable with two jobs chosen by kind. Kind 0 runs on the cover worker: it finds the
 * cartoon cover file, or the older one, decodes it scaled down near 96 dp, caches it if no cover
 * was written meanwhile, and posts a CoverArtApplyTask; with no file it posts CoverArtLoadTask's
 * caller request. Kind 1 downloads an update APK into the cache, checks status, type, size and
 * SHA-256, validates the archive, renames it into place and posts DownloadFinishedTask. On any
 * failure the partial file is deleted and a main-thread post clears the download state and, unless
 * cancelled, shows the error.
 */
package com.tellanex.english;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/** Background work: decodes a cover image (kind 0) or downloads an app update (kind 1). */
public final class CoverArtLoadTask implements Runnable {
	/**
	 * 0 from the cover constructor, 1 from the update constructor; each constructor nulls the
	 * other job's fields.
	 */
	final int kind;
	final CoverArt owner;
	final Article subject;
	final MainActivity activity; final String cacheKey, articleKey;
	private final WeakReference<ImageView> reference;
	final AppUpdates updates;
	final AppRelease release;
	final String authorization;
	final AlertDialog dialog;
	final TextView progressView;

	public CoverArtLoadTask(AppUpdates updates, AppRelease release, String authorization, MainActivity activity, AlertDialog dialog, TextView progressView) {
		this.kind = 1;
		this.updates = updates; this.release = release; this.authorization = authorization;
		this.activity = activity; this.dialog = dialog; this.progressView = progressView;
		this.owner = null; this.subject = null; this.cacheKey = null; this.reference = null; this.articleKey = null;
	}

	public CoverArtLoadTask(CoverArt owner, Article subject, MainActivity activity, String cacheKey, WeakReference<ImageView> reference, String articleKey) {
		this.kind = 0;
		this.owner = owner; this.subject = subject; this.activity = activity;
		this.cacheKey = cacheKey; this.reference = reference; this.articleKey = articleKey;
		this.updates = null; this.release = null; this.authorization = null; this.dialog = null; this.progressView = null;
	}

	@Override public void run() {
		if (kind != 0) {
			download();
			return;
		}
		// Read before decoding, so a cover written during the decode is detected.
		long revision = ((AtomicLong) owner.imageRevision).get();
		File dir = (File) owner.dir;
		File source = new File(dir, CoverArt.key(subject, "echo-cover-2-cartoon") + ".jpg");
		// Falls back to the file stored under the echo-cover-1 key.
		if (!source.isFile()) source = new File(dir, CoverArt.key(subject, "echo-cover-1") + ".jpg");
		// With neither file the cover is generated; the view is queued and bound again once it exists.
		if (!source.isFile()) { owner.app.main.post(() -> owner.request(activity, subject, reference)); return; }
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(source.getPath(), options);
		options.inSampleSize = 1;
		int target = activity.dp(96);
		while (options.outWidth / (options.inSampleSize * 2) >= target && options.outHeight / (options.inSampleSize * 2) >= target) options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
		synchronized (owner.memory) {
			// A null bitmap, or one decoded before a newer cover was written, is not cached; it is
			// still posted, where the apply task ignores or rebinds it.
			if (bitmap != null && revision == ((AtomicLong) owner.imageRevision).get()) ((CoverArtCache) owner.memory).put(cacheKey, bitmap);
		}
		owner.app.main.post(new CoverArtApplyTask(owner, reference, articleKey, bitmap, revision, activity, subject));
	}

	private void download() {
		File part = null;
		Exception error;
		try {
			File dir = new File(updates.app.getCacheDir(), "app-updates");
			if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建下载目录。");
			// Earlier update files and partial files are deleted first; a null listing throws and
			// ends in the error path.
			for (File old : Objects.requireNonNull(dir.listFiles())) {
				if (old.getName().matches("update-[a-f0-9]{64}\\.apk(\\.part)?")) old.delete();
			}
			// The final name carries the expected hash; bytes go to the .part file until every
			// check passes.
			File target = new File(dir, "update-" + release.sha256 + ".apk");
			part = new File(dir, target.getName() + ".part");

			Request.Builder builder = new Request.Builder();
			builder.url(release.url);
			if (authorization != null) builder.header("Authorization", authorization);
			Request request = builder.build();
			Call call = updates.downloadCall = updates.transport.newCall(request);
			// The call is stored on updates before this check, so a cancel landing in between is
			// still caught.
			if (updates.cancelled) throw new InterruptedIOException();
			try (Response response = call.execute()) {
				int code = response.code();
				if (code == 401) throw new IOException("下载账号或密码不正确，请重新输入。");
				if (code != 200 || response.body() == null) throw new IOException("安装包下载失败，请稍后重试。");
				// The media type before any ';' must be the APK type, and the declared length must
				// equal release.size, so an unknown length of -1 fails.
				if (!response.header("Content-Type", "").split(";")[0].equals("application/vnd.android.package-archive")
						|| response.body().contentLength() != release.size) {
					throw new IOException("安装包类型或大小不符，已停止下载。");
				}
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				long total = 0L;
				try (InputStream input = response.body().byteStream()) {
					try (FileOutputStream output = new FileOutputStream(part)) {
						byte[] buffer = new byte[32768];
						int lastPercent = -1;
						int read;
						while ((read = input.read(buffer)) != -1) {
							if (updates.cancelled) throw new InterruptedIOException();
							total += read;
							// Stops as soon as more bytes arrive than expected.
							if (total > release.size) throw new IOException("安装包大小异常。");
							output.write(buffer, 0, read);
							digest.update(buffer, 0, read);
							// For a 10,000,000-byte release, 3,276,800 bytes give 32; progress is
							// posted only when the whole percent changes.
							int percent = (int) (100L * total / release.size);
							if (percent == lastPercent) continue;
							updates.app.main.post(new DownloadProgressTask(updates, activity, dialog, progressView, percent));
							lastPercent = percent;
						}
						// Syncs the file to storage before the hash check and the rename.
						output.getFD().sync();
					}
				}
				String hash = AppUpdates.hex(digest.digest());
				// The total check also rejects bodies that ended early.
				if (total != release.size || !hash.equals(release.sha256)) throw new IOException("安装包校验失败，请重新下载。");
			}
			AppUpdates.validateArchive(updates.app, part, release);
			if (updates.cancelled) throw new InterruptedIOException();
			// The final name exists only for a file that passed every check.
			if (!part.renameTo(target)) throw new IOException("保存安装包失败，请重试。");
			updates.ready = target;
			updates.readyRelease = release;
			updates.app.main.post(new DownloadFinishedTask(updates, dialog, 0));
			return;
		} catch (Exception e) {
			error = e;
		}
		if (part != null) part.delete();
		updates.app.main.post(() -> {
			updates.downloading = false; updates.downloadCall = null;
			// The dialog is dismissed only while it is still the current update dialog; cancelled
			// downloads end without a message.
			if (updates.dialog == dialog) { updates.dialog = null; updates.dialogOwner = null; dialog.dismiss(); }
			if (!updates.cancelled) activity.message("下载更新", Playlist.error(error));
		});
	}
}
