// Stand-in for the game's yes/no prompt: a title, a question and two buttons that answer the
// callback.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    private final Component title;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.title = title;
        this.message = message;
    }

    @Override
    protected void m_7856_() {
        // The button labels here are fixed English text, where the game uses its translated yes
        // and no labels.
        m_142416_(Button.m_253074_(Component.m_237113_("Yes"), button -> callback.accept(true))
            .m_252987_(f_96543_ / 2 - 155, f_96544_ / 2, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("No"), button -> callback.accept(false))
            .m_252987_(f_96543_ / 2 + 5, f_96544_ / 2, 150, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280137_(f_96547_, title.getString(), f_96543_ / 2, f_96544_ / 2 - 60, 0xFFFFFF);
        graphics.m_280137_(f_96547_, message.getString(), f_96543_ / 2, f_96544_ / 2 - 35, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
