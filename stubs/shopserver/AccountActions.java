package shopserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop server stand-in's accounts beyond log-in and registration (UserActions): sign-in by a
 * platform's account and binding a mobile to it, password reset and change, the profile, the
 * photos, and the seed's "wap" pages (about us, agreement, questions, customer service, ...),
 * which it serves from Shop.files at /wap/NAME. An uploaded photo is kept there too, under a new
 * path that the user's photoPath then names.
 */
class AccountActions {
	static void register(final Shop s) {
		for (Map.Entry<String, ?> page : ((Map<String, ?>) s.settings.get("wap")).entrySet()) {
			s.files.put("/wap/" + page.getKey(), String.valueOf(page.getValue()).getBytes(StandardCharsets.UTF_8));
		}
		s.actions.put("user_checkLoginOrRegist", r -> {
			if (r.s("username").isEmpty() || r.s("token_id").isEmpty()) {
				return Shop.err("username or token invalid");
			}
			Map<String, Object> u = s.find("users", "openId", r.s("username"));
			if (u == null) {
				u = new LinkedHashMap<String, Object>();
				u.put("memberID", s.newId("m"));
				u.put("loginName", r.s("username"));
				u.put("nickName", r.s("nickname"));
				u.put("mobile", "");
				u.put("email", "");
				u.put("password", "");
				u.put("moneySum", 0);
				u.put("isValidate", "0");
				u.put("registSrc", r.s("registSrc"));
				u.put("openId", r.s("username"));
				s.table("users").add(u);
			}
			return CatalogActions.with("results", UserActions.user(u));
		});
		s.actions.put("user_getCheckcode", r -> {
			if (!r.s("mobile").matches("1\\d{10}")) {
				return Shop.err("senderror");
			}
			if (s.find("users", "mobile", r.s("mobile")) != null) {
				return Shop.err("username is already exists");
			}
			return UserActions.issueCode(s, r.s("mobile"));
		});
		s.actions.put("user_checkmobile", r -> {
			Map<String, Object> u = r.member();
			if (u == null) {
				return Shop.err("user is not exist");
			}
			Map<String, Object> owner = s.find("users", "mobile", r.s("mobile"));
			if (owner != null && owner != u) {
				return Shop.err("mobile is already exists");
			}
			if (!UserActions.takeCode(s, r.s("mobile"), r.s("checkcode"))) {
				return Shop.err("mobile or checkcode invalid");
			}
			u.put("mobile", r.s("mobile"));
			u.put("isValidate", "1");
			return CatalogActions.with("results", UserActions.user(u));
		});
		s.actions.put("user_getCheckcodeResetPass", r -> {
			if (!r.s("mobile").matches("1\\d{10}")) {
				return Shop.err("msg send error");
			}
			if (s.find("users", "mobile", r.s("mobile")) == null) {
				return Shop.err("mobile is not exists");
			}
			return UserActions.issueCode(s, r.s("mobile"));
		});
		s.actions.put("user_resetpassByMobile", r -> {
			Map<String, Object> u = s.find("users", "mobile", r.s("mobile"));
			if (u == null || r.s("pass").isEmpty() || !UserActions.takeCode(s, r.s("mobile"), r.s("checkcode"))) {
				return Shop.err("mobile or checkcode invalid");
			}
			u.put("password", r.s("pass"));
			return Shop.ok();
		});
		s.actions.put("user_updatePwd", r -> {
			for (Map<String, Object> u : s.table("users")) {
				if ((r.s("username").equals(u.get("loginName")) || r.s("username").equals(u.get("mobile")))
						&& !r.s("oldpass").isEmpty() && r.s("oldpass").equals(u.get("password"))) {
					if (r.s("pass").isEmpty()) {
						return Shop.err("pass is required");
					}
					u.put("password", r.s("pass"));
					return Shop.ok();
				}
			}
			return Shop.err("username or oldpass error");
		});
		s.actions.put("user_modify", r -> {
			Map<String, Object> u = r.member();
			if (u == null) {
				return Shop.err("member not found");
			}
			Map<String, Object> owner = s.find("users", "mobile", r.s("mobile"));
			if (owner != null && owner != u) {
				return Shop.err("mobile is already exists");
			}
			u.put("nickName", r.s("nickName"));
			u.put("mobile", r.s("mobile"));
			u.put("email", r.s("email"));
			return Shop.ok();
		});
		s.actions.put("user_getPhotoList", r -> {
			List<String> photos = new ArrayList<String>();
			for (int i = 1; i <= (int) Shop.num(s.settings.get("systemPhotos")); i++) {
				photos.add("/upload/photo/system/" + i + ".png");
			}
			return CatalogActions.with("photoList", photos);
		});
		s.actions.put("user_uploadPhoto", r -> {
			Map<String, Object> u = r.member();
			if (u == null) {
				return Shop.err("member not found");
			}
			byte[] image;
			try {
				image = Base64.getMimeDecoder().decode(r.s("imgdata"));
			} catch (IllegalArgumentException e) {
				image = new byte[0];
			}
			if (image.length == 0) {
				return Shop.err("imgdata is invalid");
			}
			String path = "/upload/photo/" + u.get("memberID") + "_" + s.newId("") + ".jpg";
			s.files.remove(u.get("photo"));
			s.files.put(path, image);
			u.put("photo", path);
			return CatalogActions.with("photoPath", path);
		});
	}
}
