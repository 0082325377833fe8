/*
 * Holds one box's position, size, image transform and crop settings. When Gson is set to exclude
 * fields without @Expose, only these values are written, and imgView, the live view, is left out.
 */
package my.com.selverex.classes.application;

import android.graphics.Matrix;

import com.google.gson.annotations.Expose;

import my.com.selverex.component.MyImageView;

public class BoxInfo {

    @Expose
    public float x;
    @Expose
    public float y;
    @Expose
    public float width;
    @Expose
    public float height;

    public MyImageView imgView;

    /**
     * Nine values in the order android.graphics.Matrix.getValues uses.
     */
    @Expose
    public float[] imgMatrix = new float[9];
    @Expose
    public float minScale;

    @Expose
    public float cropAngle;
    @Expose
    public Integer cropX;
    @Expose
    public Integer cropY;
    @Expose
    public Integer cropWidth;
    @Expose
    public Integer cropHeight;

    @Expose
    public Integer IntrinsicWidth;
    @Expose
    public Integer IntrinsicHeight;
    @Expose
    public Integer srcImgWidth;

    @Expose
    public Integer oriCropWidth;

    @Expose
    public String imgUri = null;

    @Expose
    public String background;

    @Expose
    public Integer isEnable = 1;

    /**
     * Copies the matrix's nine values into a new array instead of keeping the Matrix, so later
     * changes to m do not show here.
     */
    public void setImgMatrix(Matrix m)
    {
        float[] values = new float[9];
        m.getValues(values);
        this.imgMatrix = values;
    }
}
