package app.core;

import com.apple.movetoios.R;

/**
 * Raw view resource ids used with view lookups; every value must match the generated resource
 * table for the packaged layouts, or the lookup returns nothing or a different view.
 */
public abstract class ViewIds {
    public static int viewA = 2131361950;
    public static int viewB = 2131361957;
    public static int viewC = 2131361958;
    public static int viewD = 2131361960;
    public static int viewE = 2131361973;
    public static int viewF = 2131361975;
    public static int viewG = 2131362001;
    public static int viewH = 2131362006;
    public static int viewI = 2131362008;
    public static int viewJ = 2131362019;
    public static int viewK = 2131362024;
    public static int viewL = 2131362033;
    public static int viewM = 2131362036;
    public static int viewN = 2131362041;
    public static int viewO = 2131362042;
    public static int viewP = 2131362043;
    public static int viewQ = 2131362044;
    public static int viewR = 2131362048;
    public static int viewS = 2131362057;
    public static int viewT = 2131362060;
    public static int viewU = 2131362121;
    public static int viewV = 2131362122;
    public static int viewW = 2131362123;
    public static int viewX = 2131362132;
    public static int viewY = 2131362141;
    public static int viewZ = 2131362160;
    /**
     * Lower-case and zero-suffixed names are separate ids, not aliases of the upper-case ones.
     */
    public static int viewa = 2131361841;
    public static int viewa0 = 2131362161;
    public static int viewb = 2131361862;
    public static int viewb0 = 2131362176;
    public static int viewc = 2131361866;
    public static int viewc0 = 2131362177;
    public static int viewd = 2131361884;
    public static int viewd0 = 2131362178;
    public static int viewe = 2131361903;
    public static int viewe0 = 2131362179;
    public static int viewf = 2131361907;
    public static int viewf0 = 2131362180;
    public static int viewg = 2131361911;
    public static int viewg0 = 2131362184;
    public static int viewh = 2131361912;
    public static int viewh0 = 2131362218;
    public static int viewi = 2131361920;
    public static int viewi0 = 2131362219;
    public static int viewj = 2131361921;
    public static int viewj0 = 2131362220;
    public static int viewk = 2131361922;
    public static int viewk0 = 2131362221;
    public static int viewl = 2131361923;
    public static int viewl0 = 2131362225;
    public static int viewm = 2131361924;
    public static int viewm0 = 2131362226;
    public static int viewn = 2131361925;
    public static int viewn0 = 2131362233;
    public static int viewo = 2131361926;
    public static int viewo0 = 2131362250;
    public static int viewp = 2131361927;
    public static int viewp0 = 2131362293;
    public static int viewq = 2131361928;
    public static int viewq0 = 2131362294;
    public static int viewr = 2131361929;
    public static int viewr0 = 2131362296;
    public static int views = 2131361930;
    public static int views0 = 2131362311;
    public static int viewt = 2131361931;
    public static int viewt0 = 2131362316;
    public static int viewu = 2131361932;
    public static int viewu0 = 2131362327;
    public static int viewv = 2131361933;
    public static int viewv0 = 2131362328;
    public static int vieww = 2131361934;
    public static int vieww0 = 2131362334;
    public static int viewx = 2131361940;
    public static int viewy = 2131361943;
    public static int viewz = 2131361949;
    public static int fragmentContainer = R.id.fragmentContainer;
    public static int firstButton = R.id.firstButton;
    public static int secondButton = R.id.secondButton;
    public static int thirdButton = R.id.thirdButton;
    public static int introPager = R.id.introPager;
    public static int introTabs = R.id.introTabs;
    public static int pauseButton = R.id.pauseButton;
    public static int resumeButton = R.id.resumeButton;
    public static int logText = R.id.logText;
    public static int pageImage = R.id.pageImage;
    public static int pageText = R.id.pageText;
    public static int eula_text = R.id.eula_text;
    public static int dismiss_button = R.id.dismiss_button;
    public static int ready_button = R.id.ready_button;
    public static int retry_button = R.id.retry_button;
    public static int acceptButton = R.id.acceptButton;
    public static int declineButton = R.id.declineButton;
    public static int title = R.id.title;
    public static int description = R.id.description;
    public static int primaryButton = R.id.primaryButton;
    public static int acknowledgementText = R.id.acknowledgementText;
    public static int menu_about = R.id.menu_about;
}
