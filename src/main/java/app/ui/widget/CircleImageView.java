/*
 * Round avatar: any image set on it is kept as a BufferedImage and used as a texture to fill an
 * oval, with an optional gray ring and an optional red dot at the top right for new messages. The
 * setters store state and repaint, and paintComponent draws nothing until an image is present. The
 * size defaults to 64 by 64, and both setSize overloads also update the preferred size so that
 * layouts follow explicit sizes.
 */
package app.ui.widget;

import app.dalbeTor.ImageUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

public class CircleImageView extends ImageJpanelNew {

    protected BufferedImage image;
    protected boolean newMsg;//新消息状态
    protected boolean outline;//边框状态

    public CircleImageView() {
        initUI();
        initSize();
    }

    @Override
    public void setImg(Image img,int w,int h) {
        // The width and height arguments are ignored; the drawn size comes from the component's
        // size at paint time.
        if(img instanceof BufferedImage) {
            image = (BufferedImage) img;
        } else {
            image = ImageUtils.convertToBufferedImage(img);
        }
        repaint();
    }

    @Override
    public void setImg(Image img) {
        if(img instanceof BufferedImage) {
            image = (BufferedImage) img;
        } else {
            image = ImageUtils.convertToBufferedImage(img);
        }
        repaint();
    }

    //传入消息状态
    public void setNewMsg(boolean newMsg){
        this.newMsg = newMsg;
        repaint();
    }

    public void setOutline(boolean outline){
        this.outline = outline;
        repaint();
    }

    //获取消息状态
    public boolean isNewMsg(){
        return newMsg;
    }

    private void initSize() {
        setLayout(null);
        Dimension dimension = new Dimension(64,64);
        setSize(dimension);
        setPreferredSize(dimension);
    }

    @Override
    public void setSize(Dimension d) {
        super.setSize(d);
        setPreferredSize(d);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        setPreferredSize(new Dimension(width, height));
    }

    private void initUI() {
        setOpaque(false);
        setLayout(null);
    }

    @Override
    protected void paintComponent(Graphics g) {
        //四周留出5像素边距
        int w = getWidth()-5 , h = getHeight()-5;
        // 得到画笔对象
        Graphics2D g2d = (Graphics2D) g;
        // 保存老的画笔
        Paint p = g2d.getPaint();
        //设置抗锯齿绘制形状
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if(image != null) {
            if(outline){
                g2d.setColor(Color.gray);
                g2d.drawOval(0,0, w-1,h-1);
            }
            // The texture rectangle is the whole w by h box anchored at the origin, so the image
            // is scaled to that box and the oval shows the part inside it.
            Paint paint = new TexturePaint(image, new Rectangle(w, h));
            g2d.setPaint(paint);
            //圆形
            g2d.fillOval(1, 1, w - 2, h - 2);
            // The dot sits where a 45-degree line from the center meets the corner area. For a
            // 64-pixel component, w is 59 and w / 2 is 29 in integer division. 29 squared over 2
            // is 420.5, whose root gives l = 20, and ll = (29 - 20) / 2 = 4. That draws an 8-pixel
            // dot at x 51, y 0.
            if(newMsg){
                g2d.setPaint(p);
                //半径除以根号2
                int l = (int) Math.sqrt( Math.pow(w / 2, 2) / 2);
                //右上角红点的半径
                int ll = (w / 2 - l) / 2;
                //(x,0)
                int x = w- ll*2;
                int y = 0;
                g2d.setColor(Color.red);
                g2d.fillOval(x, y, ll*2, ll*2);
            }
        }
        g2d.dispose();
    }
}
