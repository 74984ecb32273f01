/*
 * Looks up the Windows common application data folder by calling SHGetFolderPath in shell32
 * through JNA. The function mapper installed in OPTIONS maps the interface method to its native
 * name. OPTIONS is filled by the static initializer when this class initializes. That happens
 * before getCommonApplicationDataPath first touches Shell32.INSTANCE, which loads the library with
 * those options.
 */
package com.daltetro.storageview.service;

import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeMapped;
import com.sun.jna.PointerType;
import com.sun.jna.win32.W32APITypeMapper;
import com.daltetro.storageview.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class NativeAccessor {

	private static interface Shell32 extends Library {
		Shell32 INSTANCE = Native.loadLibrary("shell32", Shell32.class, OPTIONS);

		/**
		 * The function mapper below maps this prefixed name to SHGetFolderPath; pszPath receives
		 * the path as a NUL-terminated wide string.
		 */
		int shell32SHGetFolderPath(HWND hwndOwner, int nFolder, HANDLE hToken, int dwFlags, char[] pszPath);
	}

	static class HANDLE extends PointerType implements NativeMapped {
	}

	static class HWND extends HANDLE {
	}

	private static final int CSIDL_COMMON_APPDATA = 0x23;

	private static Map<String, Object> OPTIONS = new HashMap<String, Object>();

	private NativeAccessor() {
	}

	/**
	 * Get path to common applications data directory on Windows OS via native
	 * API
	 * 
	 * @return common applications data directory path
	 */
	static public String getCommonApplicationDataPath() {
		String path = null;
		char[] pszPath = new char[260];
		// A result of zero means success; any other value logs an error and returns null.
		int result = Shell32.INSTANCE.shell32SHGetFolderPath(null, CSIDL_COMMON_APPDATA, null, 0, pszPath);
		if (0 != result) {
			Logger.error("Cannot get Common Application Data directory path");
		} else {
			String paddedPath = new String(pszPath);
			// Keeps only the characters before the first NUL, dropping the unused rest of the
			// buffer.
			path = paddedPath.substring(0, paddedPath.indexOf('\0'));
		}
		return path;
	}

	static {
		// The UNICODE type mapper passes Java strings and chars as wide characters, matching the W
		// function chosen below.
		OPTIONS.put(com.sun.jna.Library.OPTION_TYPE_MAPPER, W32APITypeMapper.UNICODE);
		OPTIONS.put(com.sun.jna.Library.OPTION_FUNCTION_MAPPER, new FunctionMapper() {

			@Override
			public String getFunctionName(NativeLibrary library, Method method) {
				String name = method.getName();
				if (name.equals("shell32SHGetFolderPath")) {
					name = "SHGetFolderPath";
				}
				// A name with no A or W suffix gets the wide variant: "SHGetFolderPath" is looked
				// up as "SHGetFolderPathW". If that lookup fails, the unsuffixed name is returned.
				if (!name.endsWith("W") && !name.endsWith("A")) { // W32API
																	// convention
					try {
						name = library.getFunction(name + "W", 1).getName();
					} catch (UnsatisfiedLinkError e) {
						Logger.error("Cannot define native function name");
					}
				}
				return name;
			}
		});
	}
	
	/**
	 * Prints the path, or "null" when the lookup fails.
	 */
	public static void main(String[] args) {
		System.out.println(getCommonApplicationDataPath());
	}

}
