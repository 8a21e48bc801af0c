package elbelor.jni;

public class NativeUtil {
    static {
        // Loading in the static initializer binds the native methods before any caller can reach
        // them; a missing library fails class initialization.
        System.loadLibrary("nativeUtil"); 	// nativeUtil.dll (Windows) or libnativeUtil.so (Unixes)
        		
        System.out.println("NativeUtil static - loadLibrary");
    }
    
    // Display Scaling Factor (Native Service Layer)
    //    - 입력된 모니터 번호에 따른 Scaling Factor 값 리턴하는 함수
	public static native float getDpiScaling(int screen);
    
    // Test Native Service Layer
    // 지정된 좌표에 지정된 색상과 선 두께로 직사각형 그리기
    public static native void drawRectangle(int x, int y, int width, int height,
 										  int color_r, int color_g, int color_b,
 										  int line_width);

}
