/*
 * Plain data holder for one screenshot: its own id, the id of the App it belongs to, and its image
 * path.
 */
package cn.garnevel.welvono.core;

public class Screenshot {
	
	private int Id;
	private int App_Id;
	private String Image_Path;
	
	public int getId() {
		return Id;
	}
	public void setId(int id) {
		Id = id;
	}
	public int getApp_Id() {
		return App_Id;
	}
	public void setApp_Id(int app_Id) {
		App_Id = app_Id;
	}
	public String getImage_Path() {
		return Image_Path;
	}
	public void setImage_Path(String image_Path) {
		Image_Path = image_Path;
	}
}
