/*
 * Checks backing up and restoring the SQLite file under GlobalVar.programpath through the backend.
 * The file is written as "db-v1", backed up, and the uploaded bytes are compared with shop.backup.
 * The file is then overwritten with "db-v2", and a new screen restores the backup. The test
 * expects "db-v1" on disk again.
 */
package com.drariza.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;

import standin.Store;

/** 备份与还原 (no menu reaches it): the database goes up to the backend and comes back from it. */
@RunWith(RobolectricTestRunner.class)
public class BackupsActivityTest {
	private static final String PHONE = "13700001261";

	private static String okayText() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView title = d == null ? null : d.findViewById(R.id.tv_okaydlgtitle);
		// "" while no dialog or title view exists, so waitFor can poll it.
		return title == null ? "" : title.getText().toString();
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			// IOException is turned into a test failure, since read is used inside assertions.
			throw new AssertionError(e);
		}
	}

	@Test
	public void backsUpTheDatabaseAndRestoresIt() throws Exception {
		Store.Shop shop = StaffingScreens.login(PHONE);
		File db = new File(GlobalVar.programpath, "swy_db.sqlite");
		Files.write(db.toPath(), "db-v1".getBytes(StandardCharsets.UTF_8));

		BackupsActivity backup = Robolectric.buildActivity(BackupsActivity.class).setup().get();
		TextView last = backup.findViewById(R.id.tv_lastbackup);
		// Before the first backup the label says that there is none.
		TestBackend.waitFor(() -> last.getText().toString().equals("上次备份时间：还没有备份!"));
		backup.findViewById(R.id.bt_backups).performClick();
		TestBackend.waitFor(() -> okayText().equals("数据备份成功"));
		assertArrayEquals("db-v1".getBytes(StandardCharsets.UTF_8), shop.backup);

		Files.write(db.toPath(), "db-v2".getBytes(StandardCharsets.UTF_8));
		BackupsActivity restore = Robolectric.buildActivity(BackupsActivity.class).setup().get();
		Button sync = restore.findViewById(R.id.bt_sync);
		// The restore button becomes enabled only after the new screen has learnt of the stored
		// backup.
		TestBackend.waitFor(sync::isEnabled);
		// The label shows the backup time that the backend stored.
		assertEquals("上次备份时间：" + shop.backupTime, ((TextView) restore.findViewById(R.id.tv_lastbackup)).getText().toString());
		sync.performClick();
		TestBackend.waitFor(() -> okayText().equals("数据还原成功"));
		assertEquals("db-v1", read(db));
	}
}
