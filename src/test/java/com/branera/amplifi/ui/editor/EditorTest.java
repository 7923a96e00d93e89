package com.branera.amplifi.ui.editor;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branera.amplifi.AmpTestSupport;
import com.branera.amplifi.R;
import com.branera.amplifi.TonesTestSupport;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.ui.MainActivityEx;
import com.branera.amplifi.ui.editor.flow.BlockView;
import com.branera.amplifi.ui.editor.flow.FlowView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.amp.AmpStandIn;
import standin.amp.SimulatedAmp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {
    private SimulatedAmp amp;
    private EditorBuffer buffer;
    private MainActivityEx main;

    @Before
    public void setUp() {
        AmpStandIn.reset();
    }

    private void open() {
        TonesTestSupport.logIn("editor");
        amp = AmpTestSupport.pairAndConnect("00:11:22:33:44:66", "Firehawk_FX", 0x200004L);
        buffer = AmpTestSupport.editorBuffer();
        main = TonesTestSupport.startMain();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return sliderRows() != null && sliderRows().getChildCount() > 0;
            }
        });
    }

    private static void waitFor(BooleanSupplier condition) {
        AmpTestSupport.idleUntil(condition);
    }

    private EditorFragment editor() {
        return (EditorFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Fragment child() {
        return editor().getChildFragmentManager().findFragmentById(R.id.fl_editor_container);
    }

    private LinearLayout sliderRows() {
        Fragment child = child();
        return child == null || child.getView() == null ? null : (LinearLayout) child.getView().findViewById(R.id.listView1);
    }

    private FlowView flow() {
        return ((ProcessorFlowView) editor().getView().findViewById(R.id.flow1)).getFlowView();
    }

    @Test
    public void flowListsBlocksWithBadges() {
        open();
        List<String> ids = new ArrayList<String>();
        for (BlockView block : flow().getBlocks()) {
            ids.add(block.getProcessorNameId() + ":" + ((TextView) block.findViewById(R.id.tv_foot_badge)).getText()
                    + (block.findViewById(R.id.ll_foot_badge).getVisibility() == View.VISIBLE ? "+" : "-"));
        }
        System.out.println(ids);
    }
}
