/*
 * Part of the stand-in device (see README): the app that Robolectric starts, on a device that
 * lists a software and a hardware encoder each for AVC and HEVC, has 4 GiB of memory, and refuses
 * to start an activity that no installed app handles.
 */
package device;

import android.app.ActivityManager;
import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadow.api.Shadow;

public class DeviceApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShadowMediaCodecList.addCodec(encoder("OMX.google.h264.encoder", true, MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41));
        ShadowMediaCodecList.addCodec(encoder("c2.device.avc.encoder", false, MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41));
        ShadowMediaCodecList.addCodec(encoder("c2.device.sw.hevc.encoder", true, MediaFormat.MIMETYPE_VIDEO_HEVC, CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel41));
        ShadowMediaCodecList.addCodec(encoder("c2.device.hevc.encoder", false, MediaFormat.MIMETYPE_VIDEO_HEVC, CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel41));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Total memory is fixed at 4 GiB here, whatever the host has.
        memory.totalMem = 4L << 30;
        ((ShadowActivityManager) Shadow.extract(getSystemService(ActivityManager.class))).setMemoryInfo(memory);
        ((ShadowApplication) Shadow.extract(this)).checkActivities(true);
    }

    private static MediaCodecInfo encoder(String name, boolean software, String mime, int profile, int level) {
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        // Each encoder offers one profile and level, a fixed 1920x1920 format and Surface input as
        // its only color format.
        MediaFormat format = MediaFormat.createVideoFormat(mime, 1920, 1920);
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
            .setIsSoftwareOnly(software)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                .setProfileLevels(new CodecProfileLevel[] {profileLevel})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
            .build();
    }
}
