/*
 * Drives a cross-shaped group of five gem cells, in rows of one, three and one, through a
 * four-frame entry animation and then a fall. Callers set the start and end positions, pick gems
 * with restart or randomizeGrid, then call stepAnimation each tick and draw to render.
 * stepAnimation returns true once, when the entry ends and falling begins. The first image's width
 * serves as the cell size for both drawing and sideways moves.
 */
package ball;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 十字形宝石组：出场动画与下落。
 * 出场动画含有 4 帧
 */
public class BallAnimation {

    /**
     * Indexed by the values 0 to 4 stored in grid, so it needs at least five images.
     */
    private Image[] images;
    /** true 表示该宝石正在播放出场动画。false 表示该宝石正在下落 */
    private boolean animating = true;
    /** 宝石中心点所在的位置 */
    private int currentX = 0,frame = 0,currentY = 0;
    private int totalFrames = 4;
    private int fallSpeed = 2; // 下落速度
    /**
     * column starts at 3, the middle of the 0 to 6 range that the sideways moves allow.
     */
    private int startX = 0, column = 3, startY = 0;

    private int endX = 0,endY = 0;

    private byte[][] grid = {{0},{0,0,0},{0}}; // 各格宝石的图像索引
    private Random  random;

    public BallAnimation(Image[] images)
        throws Exception {
        this.images = images;
        random = new Random();
    }

    /**
     * 加速下落
     */
    void accelerate(){
        fallSpeed ++;
    }

    /**
     * 左移一格
     */
    void moveLeft(){
        // column counts from 0 to 6, so sideways moves stop at the edges.
        if(column <= 0) return;
        column--;
        currentX -= images[0].getWidth();
    }

    /**
     * 右移一格
     */
    void moveRight(){
        if(column >= 6) return;
        column ++;
        currentX += images[0].getWidth();
    }

    /**
     * 旋转宝石。
     */
    void rotateGrid() {
        if(animating) return; // 正在动画中时，不能旋转
        // Rotates the four outer cells one step: top takes right, right takes bottom, bottom takes
        // left and left takes the old top, while the centre stays put.
        byte tmp = grid[0][0];
        grid[0][0] = grid[1][2];
        grid[1][2] = grid[2][0];
        grid[2][0] = grid[1][0];
        grid[1][0] = tmp;
    }

    /**
     * 返回宝石排列
     */
    byte[][] getGrid(){
        return grid;
    }

    /**
     * 重新开始
     */
    void restart(){
        randomizeGrid();
        currentX = startX;
        currentY = startY;
        fallSpeed = 2;
    }

    /** 是否正在动画中 */
    boolean isAnimating(){
        return animating;
    }

    int getCurrentX(){
        return currentX;
    }

    int getCurrentY(){
        return currentY;
    }

    /** 设置动画的起始位置坐标 */
    void setStartPosition(int startX,int startY){
        this.startX = startX;
        this.startY = startY;
        currentX = startX;
        currentY = startY;
    }

    void setEndPosition(int endX,int endY){
        this.endX = endX;
        this.endY = endY;
    }

    void setPosition(int x, int y){
        this.currentX = x;
        this.currentY = y;
    }

    /**
     * 推进一帧，出场动画结束时返回 true
     */
    boolean stepAnimation() {
        if(animating){
            // 动画播放中
            currentX = startX + (endX - startX) * frame/totalFrames;
            currentY = startY + (endY - startY) * frame/totalFrames;
            // The check comes after the position update, so the last step places the group exactly
            // on the end point before it switches to falling.
            if(frame >= totalFrames){
                frame = 0;
                animating = false;
                column = 3;
                return true;
            }
            frame++;
        }else{
            frame++;
            currentY += fallSpeed;
        }
        return false;
    }

    /** 随机产生宝石 */
    void randomizeGrid(){
        animating = true;
        frame = 0;
        currentX = startX;
        currentY = startY;
        int n;
        for(int i=0; i<grid.length; i++){
            for(int j=0; j<grid[i].length; j++){
                n = random.nextInt();
                // Maps negatives to 0 and up without overflow, since -(n + 1) stays in range even
                // for the minimum int, so n % 5 lands in 0 to 4; e.g. -7 becomes 6, then 1.
                if(n < 0) n = -(n + 1);
                n = n % 5;
                grid[i][j] = (byte)n;
            }
        }
    }

    /** 以 (x,y) 为中心画宝石组 */
    void drawGrid(Graphics g,int x,int y,int cellWidth){
        int _x,_y;
        Image img;
        _y = y - cellWidth;
        for(int i=0; i<grid.length; i++){
            // Centres each row on x; with a cell width of 20 the three-cell row starts at x - 20
            // and the one-cell rows sit at x.
            _x = x - (grid[i].length-1) * cellWidth/2 ;
            for(int j=0; j<grid[i].length; j++){
                if(i == 1 && j ==1){
                    // 中心宝石最后单独绘制
                }else{
                    //是一般宝石
                    img = images[grid[i][j]];
                    g.drawImage(img,_x,_y,Graphics.VCENTER | Graphics.HCENTER);
                }
                _x += cellWidth;
            }
            _y += cellWidth;
        }
        // Drawing the centre last puts it on top where cells overlap while the width is still
        // shrunk.
        img = images[grid[1][1]];
        g.drawImage(img,x,y,Graphics.VCENTER | Graphics.HCENTER);
    }

    /** 画精灵当前状态 */
    void draw(Graphics g)
        throws Exception {

        int width = images[0].getWidth();
        // Cells grow with the frame, from width 0 at frame 0, where all five stack on the centre,
        // to full width at frame 4.
        if(animating) width = width * frame /totalFrames;
        drawGrid(g,currentX,currentY,width);
    }
}
