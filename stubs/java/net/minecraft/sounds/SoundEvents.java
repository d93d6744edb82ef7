package net.minecraft.sounds;

// Stand-in for net.minecraft.sounds.SoundEvents (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    private SoundEvents() {}

    public static final Holder<SoundEvent> UI_BUTTON_CLICK =
            Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.parse("ui.button.click")));
}
