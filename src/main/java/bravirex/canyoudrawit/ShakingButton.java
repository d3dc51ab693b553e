/*
 * Wraps two overlapping Buttons, a face and a shadow, and animates them on each external update
 * call. The four Motion slots drive rotation, horizontal wobble, vertical wobble and a depth value
 * z that scales the face. For pressable buttons, z sinks while the button is held and then
 * recovers, which also slows the animation clock. A touch listener tracks the pressed state, plays
 * the touch sound on press and runs the supplied callback when the finger is lifted inside the
 * button. Callers add both views to a layout and must call update regularly.
 */
package bravirex.canyoudrawit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Random;
import java.util.concurrent.Callable;

public class ShakingButton {
    private boolean is_pressable = false;
    private boolean is_pressed = false;
    /**
     * Slot 0 is rotation, 1 is the x offset, 2 is the y offset and 3 drives z; setMotion replaces
     * a slot.
     */
    private Motion[] motions = {new Motion(), new Motion(), new Motion(), new Motion()};
    /**
     * Depth in the range 0 to default_z for pressable buttons; lower values push the face toward
     * the shadow.
     */
    public double z;
    public double default_z;
    public double time;
    Button button, shadow;
    private double width, height, button_x, button_y, offset_x, offset_y;
    /**
     * Static, so one shadow displacement is shared by every button; at the initial 0 all
     * shadow-related terms in update cancel out.
     */
    static float shadow_offset_x = 0, shadow_offset_y = 0;
    /**
     * An extra shift added by callers to both views and to the touch rectangle.
     */
    public double public_offset_x, public_offset_y;

    public ShakingButton(Context context, int width, int height, float x, float y, double default_z) {
        button = new Button(context);
        button.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        button.setX(x);
        button.setY(y);

        shadow = new Button(context);
        shadow.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        shadow.setX(x - shadow_offset_x);
        shadow.setY(y - shadow_offset_y);

        this.width = width;
        this.height = height;
        this.button_x = x;
        this.button_y = y;
        this.offset_x = 0;
        this.offset_y = 0;
        public_offset_x = 0;
        public_offset_y = 0;
        this.z = default_z;
        this.default_z = default_z;
        Random rand = new Random();
        // A random starting phase between 0 and 100, so buttons created together do not move in
        // step.
        this.time = rand.nextDouble() * 100;

        // A no-op listener that returns false until isPressable installs a real one.
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    public void setBackground(Drawable background) {
        // setBackground exists only from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            button.setBackgroundDrawable(background);
        } else {
            button.setBackground(background);
        }
    }

    public void setBackground(int image_id, Context context) {
        // Decodes the resource by width through BitmapDecoder and wraps it with the context's
        // resources so density is applied.
        Bitmap b = BitmapDecoder.decodeImage(image_id, context, (int) this.width);
        BitmapDrawable bd = new BitmapDrawable(context.getResources(), b);
        if (Build.VERSION.SDK_INT < 16) {
            button.setBackgroundDrawable(bd);
        } else {
            button.setBackground(bd);
        }
    }

    public void setShadow(Drawable background) {
        if (Build.VERSION.SDK_INT < 16) {
            shadow.setBackgroundDrawable(background);
        } else {
            shadow.setBackground(background);
        }
    }

    public void setShadow(int image_id, Context context) {
        Bitmap b = BitmapDecoder.decodeImage(image_id, context, (int) this.width);
        BitmapDrawable bd = new BitmapDrawable(context.getResources(), b);
        if (Build.VERSION.SDK_INT < 16) {
            shadow.setBackgroundDrawable(bd);
        } else {
            shadow.setBackground(bd);
        }
    }

    /**
     * num must be 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
     */
    public void setMotion(int num, Motion motion) {
        this.motions[num] = motion;
    }

    public void update() {
        if (is_pressable) {
            // The clock advances in proportion to z. While held, z drops by 0.4 per tick and is
            // clamped at 0, so the motion freezes. After release it climbs back by 0.1 per tick.
            // With default_z 0.5, a press reaches 0 in two ticks, and about five ticks (around 100
            // ms at 20 ms) restore it.
            this.time = this.time + 0.04 * this.z;
            if (is_pressed && this.z > 0) {
                this.z = Math.max(0, this.z - 0.4);
            } else if (!is_pressed && this.z < this.default_z) {
                this.z = Math.min(this.default_z, this.z + 0.1);
            }
        } else {
            this.time = this.time + 0.04;
        }

        if (this.motions[0].motionOn) {
            double angle = this.motions[0].amplitude * Math.cos(this.time * this.motions[0].speed) + this.motions[0].center;
            button.setRotation((float) (angle));
            shadow.setRotation((float) (angle));
        }

        // If either slot is on, both offsets are recomputed from both slots, so an unset slot
        // still contributes its own values.
        if (this.motions[1].motionOn || this.motions[2].motionOn) {
            this.offset_x = Math.sin(this.time * this.motions[1].speed) * this.motions[1].amplitude;
            this.offset_y = Math.cos(this.time * this.motions[2].speed) * this.motions[2].amplitude;
        }

        if (this.motions[3].motionOn) {
            // Slot 3 overwrites z every tick, including the press easing. The scale is 1 - (1 -
            // z)/35, so z = 0.5 gives about 0.986.
            this.z = this.motions[3].center + Math.sin(this.time * this.motions[3].speed) * this.motions[3].amplitude;
            float dS = 1 - (float) (1.0 - this.z) / 35;
            button.setScaleX(dS);
            button.setScaleY(dS);
        }

        // The face moves by only a small fraction of the shadow offset as z falls, while the
        // shadow moves by most of it, so the two converge as the button is pressed.
        float button_scale_offset_x = (float) (this.button_x + this.public_offset_x + this.offset_x - 0.1 * shadow_offset_x * (1.0 - this.z));
        float button_scale_offset_y = (float) (this.button_y + this.public_offset_y + this.offset_y - 0.2 * shadow_offset_y * (1.0 - this.z));
        float shadow_scale_offset_x = (float) (this.button_x + this.public_offset_x - shadow_offset_x + this.offset_x + 0.8 * shadow_offset_x * (1.0 - this.z));
        float shadow_scale_offset_y = (float) (this.button_y + this.public_offset_y - shadow_offset_y + this.offset_y + 0.7 * shadow_offset_y * (1.0 - this.z));

        button.setX(button_scale_offset_x);
        button.setY(button_scale_offset_y);
        shadow.setX(shadow_scale_offset_x);
        shadow.setY(shadow_scale_offset_y);
    }

    public void isPressable(boolean new_value, final Callable<Void> onTouchUp) {
        this.is_pressable = new_value;
        if (new_value) {
            // Returning false lets the Button's own handling run; as a clickable view it keeps
            // receiving the move and up events for this gesture.
            button.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    int[] location = new int[2];
                    v.getLocationInWindow(location);
                    // Shifts the window location by the same offsets update applied to the face.
                    location[0] = (int) (location[0] + (public_offset_x + offset_x - 0.1 * shadow_offset_x * (1.0 - z)));
                    location[1] = (int) (location[1] + (public_offset_y + offset_y - 0.2 * shadow_offset_y * (1.0 - z)));
                    Rect rect = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
                    float x = event.getX();
                    float y = event.getY();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            is_pressed = true;
                            if (Variables.sounds_on) {
                                Variables.soundPool.play(Variables.pointTouched, 1, 1, 0, 0, 1);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // Adding rect.left and rect.top back to the view-local coordinates
                            // makes this a check that x is within [0, width) and y within [0,
                            // height). The callback runs only on a release inside that area, and
                            // any exception it throws is printed, not propagated.
                            if (rect.contains((int) (rect.left + x), (int) (rect.top + y))) {
                                try {
                                    onTouchUp.call();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            is_pressed = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Dragging outside the area clears the pressed state, so z starts
                            // recovering before the finger lifts.
                            if (!rect.contains((int) (rect.left + x), (int) (rect.top + y))) {
                                is_pressed = false;
                            }
                            break;
                    }

                    return false;
                }
            });
        } else {
            // Removing the listener also removes the default no-op one, and update then uses the
            // fixed clock step.
            button.setOnTouchListener(null);
        }
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /**
     * Returns the base position given to the constructor, without any offset.
     */
    public double getX() {
        return button_x;
    }

    public double getY() {
        return button_y;
    }

    public double getXoffset() {
        return offset_x;
    }

    public double getYoffset() {
        return offset_y;
    }

    /**
     * For pressable buttons, update immediately eases this value toward 0 or default_z.
     */
    public void setZ(double z) {
        this.z = z;
    }

    public void setDefZ(double defZ) {
        default_z = defZ;
    }
}
