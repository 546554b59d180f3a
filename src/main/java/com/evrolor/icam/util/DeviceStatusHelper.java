/*
 * Decodes a device status reply into per-camera states and turns relay protocol codes into
 * readable names for logs. The status callback walks a packed byte payload and stores each known
 * camera's state on its entry in the shared CameraConfig instance. It then posts a
 * DeviceStatusEvent on the default EventBus so listeners can re-read those entries. The three
 * code-to-name lookups are plain switches, and the callback uses retCodeToString to log a failed
 * request.
 */
package com.evrolor.icam.util;

import android.util.Log;

import com.evrolor.icam.RelayClient.DeviceState;
import com.evrolor.icam.RelayClient.ResultCallback;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class DeviceStatusHelper {

	private static final String TAG = DeviceStatusHelper.class.getSimpleName();

	/**
	 * Handles the status reply. Payload layout: one count byte, then for each device one length
	 * byte, that many UTF-8 bytes of id, and one status byte. Example: bytes 01 03 'c' 'a' 'm' 02
	 * give one device "cam" with status byte 2.
	 */
	private static ResultCallback statusListener = new ResultCallback() {

		@Override
		public void onResultData(int result, byte[] data) {
			try {
				// A null payload is logged and the method returns before the event is posted, so
				// subscribers are not told.
				if(data == null) {
					Log.e(TAG, "getAllDeviceStatus success but reponse is null");
					return;
				}

				ByteBuffer bb = ByteBuffer.wrap(data);

				// ByteBuffer.get returns a signed byte, so the count and each length are read in
				// the range -128..127.
				int ownedDevicesNum = bb.get();

				Logger.trace("getAllDeviceStatus() deviceNum: " + ownedDevicesNum);

				for (int i = 0; i < ownedDevicesNum; i++) {
					int srLen = bb.get();
					byte[] stringRegId = new byte[srLen];
					// Reads exactly srLen bytes and moves the position to the status byte; a
					// payload shorter than its counts throws BufferUnderflowException, which is
					// not caught here, so no event is posted.
					bb.get(stringRegId);

					String amid = new String(stringRegId, "UTF-8");
					byte devStatus = bb.get();

					DeviceState state = DeviceState.fromCode(devStatus);

					Logger.trace("AMID: " + amid + " devStatus: " + state);

					CameraConfig.CameraEntry icam = CameraConfig.getInstance().getCamera(amid);

					// An unknown id (for example a camera not saved here yet) is skipped, and the
					// remaining entries are still applied.
					if (icam == null) {
						Logger.debug("getAllDeviceStatus icam == null");
						continue;
					}

					// Stores the code of the DeviceState resolved from the status byte, not the
					// raw byte, on the shared camera entry.
					icam.setStatus(state.code);
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Reached after a fully decoded payload and after an encoding failure; the event
			// carries no data, so subscribers read the new states from CameraConfig.
			de.greenrobot.event.EventBus.getDefault().post(new DeviceStatusEvent());
		}

		@Override
		public void onResult(int result) {
			// Failure path only logs the code's name, for example result 2 logs RS_RET_NOT_ONLINE;
			// no event is posted.
			Log.w(TAG, "getAllDeviceStatus fail: " + retCodeToString(result));
		}
	};

    /**
     * Maps a message-type field to a name: 0x00 request, 0x01 reply, any other value
     * RS_MSG_TYPE_UNKNOWN.
     */
    public static final String rsMsgTypeToString(int msgType) {
        String typeStr = null;

        switch (msgType) {
            case 0x00:
                typeStr = new String("RS_MSG_TYPE_REQUEST");
                break;
            case 0x01:
                typeStr = new String("RS_MSG_TYPE_REPLY");
                break;
            default:
                typeStr = new String("RS_MSG_TYPE_UNKNOWN");
                break;
        }
        return typeStr;
    }

    /**
     * Maps command codes 0x00 through 0x11 to names for logging, for example 0x10 gives
     * RS_CMD_TYPE_DEV_STATUS_GET; codes outside that range give CMD_TYPE_UNKNOWN.
     */
    public static final String cmdTypeToString(int cmdType) {
        String typeStr = null;

        switch (cmdType) {
            case 0x00:
                typeStr = new String("CMD_TYPE_DEV_REG");
                break;
            case 0x01:
                typeStr = new String("CMD_TYPE_APP_REG");
                break;
            case 0x02:
                typeStr = new String("CMD_TYPE_MOTION_CTRL");
                break;
            case 0x03:
                typeStr = new String("CMD_TYPE_NOTIFY");
                break;
            case 0x04:
                typeStr = new String("CMD_TYPE_ECHO");
                break;
            case 0x05:
                typeStr = new String("CMD_TYPE_HTTPD");
                break;
            case 0x06:
                typeStr = new String("CMD_TYPE_6_UNKNOWN");
                break;
            case 0x07:
                typeStr = new String("CMD_TYPE_RING");
                break;
            case 0x08:
                typeStr = new String("CMD_TYPE_WEBRTC_INFO");
                break;
            case 0x09:
                typeStr = new String("CMD_TYPE_SIGNALING");
                break;
            case 0x0a:
                typeStr = new String("RS_CMD_TYPE_DEV_AMZ_CRED");
                break;
            case 0x0b:
                typeStr = new String("RS_CMD_TYPE_APP_AMZ_CRED");
                break;
            case 0x0c:
                typeStr = new String("RS_CMD_TYPE_VIEWER");
                break;
            case 0x0d:
                typeStr = new String("RS_CMD_TYPE_ECHO_EX");
                break;
            case 0x0e:
                typeStr = new String("RS_CMD_TYPE_DEV_INSTALL");
                break;
            case 0x0f:
                typeStr = new String("RS_CMD_TYPE_DEV_SETUP");
                break;
            case 0x10:
                typeStr = new String("RS_CMD_TYPE_DEV_STATUS_GET");
                break;
            case 0x11:
                typeStr = new String("RS_CMD_TYPE_DEV_STATUS_SET");
                break;
            default:
                typeStr = new String("CMD_TYPE_UNKNOWN");
                break;
        }
        return typeStr;
    }

	/**
	 * Maps result codes 0x00 through 0x0f, plus -1, to names; any other value gives
	 * RS_RET_UNKNOWN, which differs from the RS_RET_UNKNOWN_ERR name of code 0x0a.
	 */
	public static final String retCodeToString(int retCode) {
		String retStr = null;

		switch (retCode) {
			case 0x00:
				retStr = new String("RS_RET_OK");
				break;
			case 0x01:
				retStr = new String("RS_RET_NOT_IN_DB");
				break;
			case 0x02:
				retStr = new String("RS_RET_NOT_ONLINE");
				break;
			case 0x03:
				retStr = new String("RS_RET_SEND_CMD_FAIL");
				break;
			case 0x04:
				retStr = new String("RS_RET_NOT_REG");
				break;
			case 0x05:
				retStr = new String("RS_RET_INVALID_MSG");
				break;
			case 0x06:
				retStr = new String("RS_RET_MOTION_CTRL_FAIL");
				break;
			case 0x07:
				retStr = new String("RS_RET_NOT_STREAMING");
				break;
			case 0x08:
				retStr = new String("RS_RET_NOT_OWNER");
				break;
			case 0x09:
				retStr = new String("RS_RET_HTTPD_FAIL");
				break;
			case 0x0a:
				retStr = new String("RS_RET_UNKNOWN_ERR");
				break;
			case 0x0b:
				retStr = new String("RS_RET_LIMIT_REACHED");
				break;
			case 0x0c:
				retStr = new String("RS_RET_AWS_CRED_FAIL");
				break;
			case 0x0d:
				retStr = new String("RS_RET_INSUFFICIENT_ACCESS");
				break;
			case 0x0e:
				retStr = new String("RS_RET_NOT_SUPPORT");
				break;
            case 0xf:
                retStr = new String("RS_RET_MONGODB_ERR");
                break;
			case -1:
				retStr = new String("RS_RET_READ_FAIL");
				break;
			default:
				retStr = new String("RS_RET_UNKNOWN");
				break;
		}
		return retStr;
	}

	/**
	 * Empty marker event: its arrival is the whole signal, and the updated states live in
	 * CameraConfig.
	 */
	public static class DeviceStatusEvent {
	}

}
