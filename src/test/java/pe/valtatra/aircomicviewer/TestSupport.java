package pe.valtatra.aircomicviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.viewpager2.widget.ViewPager2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import pe.valtatra.aircomicviewer.db.HistoryDao;
import pe.valtatra.aircomicviewer.db.HistoryDatabase;
import pe.valtatra.aircomicviewer.viewer.ImageViewActivity;

/**
 * Test data made on the spot (real PNGs, zip and stored-method RAR archives), a wait that lets the
 * main looper run while background work of the app finishes, and clicks on popups and dialogs.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the main screen with the storage permission granted, as after the user allowed it. */
    public static ActivityController<MainActivity> startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The storage root that the SDcard tab makes of the app's external files folder. */
    public static File storageRoot(Context context) {
        return ContextCompat.getExternalFilesDirs(context, null)[0]
                .getParentFile().getParentFile().getParentFile().getParentFile();
    }

    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    public static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** A folder holding the given PNGs, 10 x 20 pixels each. */
    public static File imageFolder(File folder, String... names) throws IOException {
        for (String name : names) {
            write(new File(folder, name), png(10, 20));
        }
        return folder;
    }

    public static File zip(File file, String... names) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(png(10, 20));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** A RAR 4 archive whose PNG entries are stored uncompressed. */
    public static File rar(File file, String... names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        block(out, new byte[]{0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0});
        for (String name : names) {
            byte[] data = png(10, 20);
            byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            header.write(0x74);
            le(header, 0x8000, 2);
            le(header, 32 + nameBytes.length, 2);
            le(header, data.length, 4);
            le(header, data.length, 4);
            header.write(0);
            le(header, crc.getValue(), 4);
            le(header, 0, 4);
            header.write(29);
            header.write(0x30);
            le(header, nameBytes.length, 2);
            le(header, 0x20, 4);
            header.write(nameBytes);
            block(out, header.toByteArray());
            out.write(data);
        }
        out.write(new byte[]{(byte) 0xc4, 0x3d, 0x7b, 0x00, 0x40, 0x07, 0x00});
        return write(file, out.toByteArray());
    }

    private static void block(ByteArrayOutputStream out, byte[] header) {
        CRC32 crc = new CRC32();
        crc.update(header);
        le(out, crc.getValue() & 0xffff, 2);
        out.write(header, 0, header.length);
    }

    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the viewer that the intent names through its alias, as the system does: the alias
     * resolves to its target activity, whose theme applies. Returns once the first pages show.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startViewer(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        String target = context.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity;
        intent.setComponent(new ComponentName(context, target));
        try {
            ActivityController<T> viewer = Robolectric.buildActivity((Class<T>) Class.forName(target), intent).setup();
            waitFor(() -> !((ImageViewActivity) viewer.get()).isShowingLoadingDialog());
            return viewer;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The history rows that the app keeps, read through their own database. */
    public static HistoryDao historyDao(Context context) {
        return Room.databaseBuilder(context, HistoryDatabase.class, "history").allowMainThreadQueries().build().historyDao();
    }

    /** The loopers of the app's background threads of this name, this test's and those that earlier tests left. */
    public static List<ShadowLooper> loopers(String threadName) {
        return ShadowLooper.getAllLoopers().stream()
                .filter(looper -> looper.getThread().getName().equals(threadName))
                .map(looper -> shadowOf(looper)).collect(Collectors.toList());
    }

    /** The image view of the page that the viewer's pager with this id shows. */
    public static ImageView shownPage(Activity viewer, int pagerId) {
        ViewPager2 pager = viewer.findViewById(pagerId);
        RecyclerView recycler = (RecyclerView) pager.getChildAt(0);
        return (ImageView) recycler.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    /** Clicks the item at position of the popup menu shown last. */
    public static void clickPopupItem(int position) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        shadowOf(findListView(content)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the positive button of the dialog shown last. */
    public static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
