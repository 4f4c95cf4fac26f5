/*
 * Builds one reusable, modeless dialog for editing the movement values stored in a Physics object,
 * with one numeric field per Physics.CharacterPhysics entry, grouped into four tabs of titled
 * sections. Every section builder creates its fields through createPhysicsPanel, which records
 * each PhysicsTextField in the shared textFields list. That list drives every bulk action: OK
 * writes each valid field back inside KiddEd transactions, any reported Physics change reloads
 * every field, and the Units menu switches signed fields between whole sub-pixels and a decimal
 * pixel view where 256 sub-pixels make one pixel. The static open, close, destroy and saveState
 * methods manage the single instance and its window geometry.
 */
package editors;

import changes.Change;
import changes.ChangeListener;

import common.Properties;
import common.ScreenUtilities;

import data.Physics;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import widgets.IntegerTextField;

/**
 * The constructor is private and called only from open, so at most one instance lives in the
 * static editor field. The implicit no-argument JDialog constructor makes the dialog modeless and
 * gives it no owner frame.
 */
public class PhysicsEditor extends JDialog
{
	/**
	 * Null until the first open, and null again after destroy, so the next open builds a fresh
	 * dialog around whatever Physics it is passed.
	 */
	private static PhysicsEditor editor;

	/**
	 * Registered on the edited Physics in the constructor. On any reported change it reloads every
	 * field from the model, which also replaces text the user typed but has not yet confirmed with
	 * OK.
	 */
	private final ChangeListener changeListener = new ChangeListener()
	{
		@Override
		public void changeOccurred(Change change)
		{
			for (PhysicsTextField textField : textFields)
				textField.reloadValue();
		}
	};
	/**
	 * Must be assigned before any PhysicsTextField is created, because the field constructor reads
	 * its initial value and validity from this model.
	 */
	private Physics physics;
	/**
	 * Filled as a side effect of the panel builders, in creation order. OK, reloads and unit
	 * switches all walk this list, so a field created without newPhysicsTextField would be skipped
	 * by all three.
	 */
	private final List<PhysicsTextField> textFields = new ArrayList<PhysicsTextField>();

	/**
	 * Locale.US fixes the decimal separator to a dot, which matches both the dot kept by the
	 * decimal document's input filter and the format Float.parseFloat expects. Displayed values
	 * are a short divided by 256, so their magnitude is at most 128 and no grouping separator is
	 * ever inserted.
	 */
	private static final NumberFormat FORMAT_FIXED_POINT = NumberFormat.getNumberInstance(Locale.US);
	/**
	 * Eight fraction digits show any multiple of 1/256 exactly, because the smallest step, 1/256,
	 * is 0.00390625. Formatted values therefore read back through getValue without loss.
	 */
	static
	{
		FORMAT_FIXED_POINT.setMinimumFractionDigits(1); // Always show at least one digit after decimal point
		FORMAT_FIXED_POINT.setMaximumFractionDigits(8); // And no more than eight digits after decimal point
	}

	/**
	 * Wires the dialog in a fixed order: first the model and its listener, then the four tabs
	 * whose builders create and register every field, then the button bar and the View menu.
	 */
	private PhysicsEditor(Physics physics)
	{
		this.setTitle(TextProvider.get("TitlePhysics"));

		// This assignment must come before the tab builders below, because each PhysicsTextField
		// constructor dereferences physics.
		this.physics = physics;
		physics.addChangeListener(changeListener);

		this.setLayout(new BorderLayout());
		// Each tab gets a fresh top-level panel inside a height-capped scroll pane. The builders
		// receive the shared list, so their fields join the bulk operations.
		JTabbedPane inner = new JTabbedPane();
		inner.add(TextProvider.get("AlexKidd"), createPhysicsTab(makePanelAlexKidd(textFields)));
		inner.add(TextProvider.get("Vehicles"), createPhysicsTab(makePanelVehicles(textFields)));
		inner.add(TextProvider.get("Enemies"), createPhysicsTab(makePanelEnemies(textFields)));
		inner.add(TextProvider.get("Missiles"), createPhysicsTab(makePanelMissiles(textFields)));
		this.add(inner, BorderLayout.CENTER);

		// Three equal cells: an empty label on the left balances the unit note on the right, so
		// the OK and Cancel buttons sit in the centre.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 3));
			JPanel innerButton = new JPanel();
			buttonPanel.add(new JLabel());
			buttonPanel.add(innerButton);
			// States the conversion used by the decimal view: 256 sub-pixels equal one pixel, so a
			// stored 384 is shown as 1.5.
			buttonPanel.add(new JLabel("256 spx = 1 px"));

				JButton ok = new JButton(TextProvider.get("ButtonOK"));
				ok.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// The writes run inside nested KiddEd.startTransaction calls. The inner
						// Runnable holds only the field writes, and the outer one also hides the
						// dialog after them.
						KiddEd.startTransaction(new Runnable()
						{
							@Override
							public void run()
							{
								KiddEd.startTransaction(new Runnable()
								{
									@Override
									public void run()
									{
										// writeValue skips entries the current Physics reports as
										// invalid, so disabled fields never overwrite the model.
										for (PhysicsTextField textField : textFields)
											textField.writeValue();
									}
								});
								// The dialog is hidden rather than disposed, so the instance and
								// its fields are kept for the next open.
								setVisible(false);
							}
						});
					}
				});

				JButton cancel = new JButton(TextProvider.get("ButtonCancel"));
				cancel.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Cancel only hides the dialog. Typed values stay in the fields until the
						// next open or model change reloads them.
						setVisible(false);
					}
				});

				innerButton.add(ok);
				innerButton.add(cancel);

			this.add(buttonPanel, BorderLayout.SOUTH);

		// Makes OK the root pane's default button, so Enter commits all fields unless the focused
		// component handles the key itself.
		this.getRootPane().setDefaultButton(ok);

		JMenuBar menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);

			menuBar.add(makeMenuView());
	}

	/**
	 * The View menu has a single entry, the Units submenu.
	 */
	private JMenu makeMenuView()
	{
		JMenu menuView = new JMenu(TextProvider.get("MenuView"));
		menuView.setMnemonic('v');

			menuView.add(makeMenuUnits());

		return menuView;
	}

	/**
	 * Builds two check items backed by the PhysicsUnit property: 0 means sub-pixels per frame and
	 * 1 means pixels per frame.
	 */
	private JMenu makeMenuUnits()
	{
		JMenu menuUnits = new JMenu(TextProvider.get("MenuUnits"));
		menuUnits.setMnemonic('u');

			// The initial check state is read from the property only once, here. A value other
			// than 0 or 1 leaves both items unchecked.
			final JCheckBoxMenuItem menuItemSubPixelsPerFrame = new JCheckBoxMenuItem(
				TextProvider.get("MenuSubpixelsPerFrame") + " (spx)", KiddEd.properties.getInt("PhysicsUnit") == 0
			);
			menuItemSubPixelsPerFrame.setMnemonic('s');
			menuUnits.add(menuItemSubPixelsPerFrame);

			menuItemSubPixelsPerFrame.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The choice is stored before updateDocuments runs, because each field reads
					// PhysicsUnit to pick its document.
					KiddEd.properties.setProperty("PhysicsUnit", "0");
					updateDocuments();
				}
			});

			final JCheckBoxMenuItem menuItemPixelsPerFrame = new JCheckBoxMenuItem(
				TextProvider.get("MenuPixelsPerFrame") + " (px)", KiddEd.properties.getInt("PhysicsUnit") == 1
			);
			menuItemPixelsPerFrame.setMnemonic('p');
			menuUnits.add(menuItemPixelsPerFrame);

			// Same order as the first item: set the property first, then switch the documents.
			menuItemPixelsPerFrame.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					KiddEd.properties.setProperty("PhysicsUnit", "1");
					updateDocuments();
				}
			});

			menuUnits.addMenuListener(new MenuListener()
			{
				@Override
				public void menuSelected(MenuEvent e)
				{
					// The two items are not in a button group, and clicking one only toggles that
					// item. Without this resync each time the submenu opens, a previously clicked
					// item could still show as checked after the other unit was chosen.
					menuItemSubPixelsPerFrame.setSelected(KiddEd.properties.getInt("PhysicsUnit") == 0);
					menuItemPixelsPerFrame.setSelected(KiddEd.properties.getInt("PhysicsUnit") == 1);
				}

				@Override
				public void menuDeselected(MenuEvent e){}

				@Override
				public void menuCanceled(MenuEvent e){}
			});

		return menuUnits;
	}

	/**
	 * Switches every field to the document for the current unit while keeping its numeric value.
	 */
	private void updateDocuments()
	{
		for (PhysicsTextField textField : textFields)
			textField.updateDocument();
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelAlexKidd(List<PhysicsTextField> textFields)
	{
		// Walking sits at the top. Each addPanel call nests the next section under the previous
		// one, so squatting, airborne and swimming stack downward at their preferred heights.
		JPanel alexKidd = new JPanel(new BorderLayout());
			alexKidd.add(KiddEd.wrapComponent(makePanelAlexKiddWalking(textFields)), BorderLayout.NORTH);
		JPanel inner = addPanel(alexKidd, makePanelAlexKiddSquatting(textFields));
		inner = addPanel(inner, makePanelAlexKiddAirborne(textFields));
		inner = addPanel(inner, makePanelAlexKiddSwimming(textFields));
		return KiddEd.wrapComponent(alexKidd);
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelAlexKiddWalking(List<PhysicsTextField> textFields)
	{
		// The left and right columns hold the same four parameters in the same row order, so
		// matching values line up side by side.
		JPanel walking = new JPanel(new BorderLayout());
		walking.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Walking")));
			JPanel left = new JPanel(new GridLayout(4, 1, 4, 4));
				walking.add(left, BorderLayout.WEST);
				left.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Walking") + " " + TextProvider.get("Left")));
				left.add(createPhysicsPanel(TextProvider.get("Acceleration") +
					":", Physics.AlexPhysics.WALKING_LEFT_ACCELERATION, textFields));
				left.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.WALKING_LEFT_MAX_VELOCITY, textFields));
				left.add(createPhysicsPanel(TextProvider.get("Deceleration") +
					":", Physics.AlexPhysics.WALKING_LEFT_DECELERATION, textFields));
				left.add(createPhysicsPanel(TextProvider.get("OppositeAcceleration") + ":",
					Physics.AlexPhysics.WALKING_LEFT_OPPOSITE_ACCELERATION, textFields));
			JPanel right = new JPanel(new GridLayout(4, 1, 4, 4));
				walking.add(right, BorderLayout.EAST);
				right.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Walking") + " " + TextProvider.get("Right")));
				right.add(createPhysicsPanel(TextProvider.get("Acceleration") +
					":", Physics.AlexPhysics.WALKING_RIGHT_ACCELERATION, textFields));
				right.add(createPhysicsPanel(TextProvider.get("MaxVelocity") +
					":", Physics.AlexPhysics.WALKING_RIGHT_MAX_VELOCITY, textFields));
				right.add(createPhysicsPanel(TextProvider.get("Deceleration") +
					":", Physics.AlexPhysics.WALKING_RIGHT_DECELERATION, textFields));
				right.add(createPhysicsPanel(TextProvider.get("OppositeAcceleration") +
					":", Physics.AlexPhysics.WALKING_RIGHT_OPPOSITE_ACCELERATION, textFields));

		return walking;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelAlexKiddAirborne(List<PhysicsTextField> textFields)
	{
		// The direction columns go in a wrapped panel at the top, and the jump duration and
		// gravity pair goes at the bottom.
		JPanel airborne = new JPanel(new BorderLayout());
		airborne.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Airborne")));
			JPanel movement = new JPanel(new BorderLayout());
				airborne.add(KiddEd.wrapComponent(movement), BorderLayout.NORTH);
				JPanel left = new JPanel(new GridLayout(3, 1, 4, 4));
					movement.add(left, BorderLayout.WEST);
					left.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Airborne") + " " + TextProvider.get("Left")));
					left.add(createPhysicsPanel(TextProvider.get("Acceleration") +
						":", Physics.AlexPhysics.AIRBORNE_LEFT_ACCELERATION, textFields));
					left.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.AIRBORNE_LEFT_MAX_VELOCITY, textFields));
					left.add(createPhysicsPanel(
						TextProvider.get("Deceleration") + ":", Physics.AlexPhysics.AIRBORNE_LEFT_DECELERATION, textFields));
				JPanel right = new JPanel(new GridLayout(3, 1, 4, 4));
					movement.add(right, BorderLayout.EAST);
					right.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Airborne") + " " + TextProvider.get("Right")));
					right.add(createPhysicsPanel(TextProvider.get("Acceleration") +
						":", Physics.AlexPhysics.AIRBORNE_RIGHT_ACCELERATION, textFields));
					right.add(createPhysicsPanel(TextProvider.get("MaxVelocity") +
						":", Physics.AlexPhysics.AIRBORNE_RIGHT_MAX_VELOCITY, textFields));
					right.add(createPhysicsPanel(
						TextProvider.get("Deceleration") + ":", Physics.AlexPhysics.AIRBORNE_RIGHT_DECELERATION, textFields));
			JPanel jump = new JPanel(new GridLayout(1, 2, 4, 4));
				airborne.add(KiddEd.wrapComponent(jump), BorderLayout.SOUTH);
				jump.add(createPhysicsPanel(TextProvider.get("Jump") + " " +
					TextProvider.get("Duration") + ":", Physics.AlexPhysics.JUMP_DURATION, textFields));
				jump.add(createPhysicsPanel(TextProvider.get("Gravity") + ":", Physics.AlexPhysics.GRAVITY, textFields));

		return airborne;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelAlexKiddSquatting(List<PhysicsTextField> textFields)
	{
		// Squatting exposes only maximum velocity and deceleration for each direction.
		JPanel squatting = new JPanel(new BorderLayout());
		squatting.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Squatting")));
			JPanel left = new JPanel(new GridLayout(2, 1, 4, 4));
				squatting.add(left, BorderLayout.WEST);
				left.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Squatting") + " " + TextProvider.get("Left")));
				left.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.SQUAT_LEFT_MAX_VELOCITY, textFields));
				left.add(createPhysicsPanel(TextProvider.get("Deceleration") +
					":", Physics.AlexPhysics.SQUAT_LEFT_DECELERATION, textFields));
			JPanel right = new JPanel(new GridLayout(2, 1, 4, 4));
				squatting.add(right, BorderLayout.EAST);
				right.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Squatting") + " " + TextProvider.get("Right")));
				right.add(createPhysicsPanel(TextProvider.get("MaxVelocity") +
					":", Physics.AlexPhysics.SQUAT_RIGHT_MAX_VELOCITY, textFields));
				right.add(createPhysicsPanel(TextProvider.get("Deceleration") +
					":", Physics.AlexPhysics.SQUAT_RIGHT_DECELERATION, textFields));

		return squatting;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelAlexKiddSwimming(List<PhysicsTextField> textFields)
	{
		// The direction columns go at the top, and the vertical and water-surface parameters go in
		// a two-column grid below them.
		JPanel swimming = new JPanel(new BorderLayout());
		swimming.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Swimming")));
			JPanel sides = new JPanel(new BorderLayout());
				swimming.add(KiddEd.wrapComponent(sides), BorderLayout.NORTH);
				// Six rows on the left: the normal and fast variants of acceleration, maximum
				// velocity and opposite acceleration.
				JPanel left = new JPanel(new GridLayout(6, 1, 4, 4));
					sides.add(left, BorderLayout.WEST);
					left.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Swimming") + " " + TextProvider.get("Left")));
					left.add(createPhysicsPanel(TextProvider.get("Acceleration") +
						":", Physics.AlexPhysics.SWIMMING_LEFT_ACCELERATION, textFields));
					left.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.SWIMMING_LEFT_MAX_VELOCITY, textFields));
					left.add(createPhysicsPanel(TextProvider.get("OppositeAcceleration") + ":",
						Physics.AlexPhysics.SWIMMING_LEFT_OPPOSITE_ACCELERATION, textFields));
					left.add(createPhysicsPanel(TextProvider.get("Fast") + " " + TextProvider.get("Acceleration") +
						":", Physics.AlexPhysics.SWIMMING_LEFT_FAST_ACCELERATION, textFields));
					left.add(createPhysicsPanel(TextProvider.get("Fast") + " " +
						TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.SWIMMING_LEFT_FAST_MAX_VELOCITY, textFields));
					left.add(createPhysicsPanel(TextProvider.get("Fast") + " " + TextProvider.get("OppositeAcceleration") +
						":", Physics.AlexPhysics.SWIMMING_LEFT_FAST_OPPOSITE_ACCELERATION, textFields));
				JPanel right = new JPanel(new GridLayout(6, 1, 4, 4));
					sides.add(right, BorderLayout.EAST);
					right.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Swimming") + " " + TextProvider.get("Right")));
					right.add(createPhysicsPanel(TextProvider.get("Acceleration") +
						":", Physics.AlexPhysics.SWIMMING_RIGHT_ACCELERATION, textFields));
					right.add(createPhysicsPanel(TextProvider.get("MaxVelocity") +
						":", Physics.AlexPhysics.SWIMMING_RIGHT_MAX_VELOCITY, textFields));
					// A blank cell in the row where the left column shows opposite acceleration.
					// The right side has no such entry, and the blank keeps its remaining rows
					// aligned with the left.
					right.add(new JLabel());
					right.add(createPhysicsPanel(TextProvider.get("Fast") + " " + TextProvider.get("Acceleration") +
						":", Physics.AlexPhysics.SWIMMING_RIGHT_FAST_ACCELERATION, textFields));
					right.add(createPhysicsPanel(TextProvider.get("Fast") + " " +
						TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.SWIMMING_RIGHT_FAST_MAX_VELOCITY, textFields));
					// A second blank cell, aligned with the left column's fast opposite
					// acceleration.
					right.add(new JLabel());
			// Four rows of two, filled row by row: the up and down pairs, then the buoyancy pair,
			// then the two water-surface decelerations.
			JPanel center = new JPanel(new GridLayout(4, 2, 4, 4));
				swimming.add(KiddEd.wrapComponent(center), BorderLayout.CENTER);
				center.add(createPhysicsPanel(
					TextProvider.get("Acceleration") + " " + TextProvider.get("Up") + ":", Physics.AlexPhysics.SWIMMING_UP_ACCELERATION, textFields));
				center.add(createPhysicsPanel(
					TextProvider.get("MaxVelocity") + " " + TextProvider.get("Up") + ":", Physics.AlexPhysics.SWIMMING_UP_MAX_VELOCITY, textFields));
				center.add(createPhysicsPanel(
					TextProvider.get("Acceleration") + " " + TextProvider.get("Down") +
					":", Physics.AlexPhysics.SWIMMING_DOWN_ACCELERATION, textFields));
				center.add(createPhysicsPanel(
					TextProvider.get("MaxVelocity") + " " + TextProvider.get("Down") + ":", Physics.AlexPhysics.SWIMMING_DOWN_MAX_VELOCITY, textFields));
				center.add(createPhysicsPanel(
					TextProvider.get("Buoyancy") + ":", Physics.AlexPhysics.SWIMMING_BUOYANCY, textFields));
				center.add(createPhysicsPanel(TextProvider.get("Buoyancy") + " " + TextProvider.get("MaxVelocity") +
					":", Physics.AlexPhysics.SWIMMING_BUOYANCY_MAX_VELOCITY, textFields));
				center.add(createPhysicsPanel(TextProvider.get("WaterSurfaceDeceleration") +
					":", Physics.AlexPhysics.WATER_SURFACE_DECELERATION, textFields));
				center.add(createPhysicsPanel(TextProvider.get("WaterSurfaceDeceleration") + " " + TextProvider.get("Fast") +
					":", Physics.AlexPhysics.WATER_SURFACE_DECELERATION_FAST, textFields));

		return swimming;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelVehicles(List<PhysicsTextField> textFields)
	{
		// The motorcycle section goes at the top, with the peticopter and boat sections chained
		// below it through addPanel.
		JPanel vehicles = new JPanel(new BorderLayout());
			vehicles.add(KiddEd.wrapComponent(makePanelAlexKiddMotorcycle(textFields)), BorderLayout.NORTH);
		JPanel inner = addPanel(vehicles, makePanelAlexKiddPeticopter(textFields));
		inner = addPanel(inner, makePanelAlexKiddBoat(textFields));
		return KiddEd.wrapComponent(vehicles);
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelAlexKiddMotorcycle(List<PhysicsTextField> textFields)
	{
		// A two-by-two grid filled row by row: acceleration and maximum velocity, then
		// deceleration and minimum velocity.
		JPanel motorcycle = new JPanel(new GridLayout(2, 2, 4, 4));
		motorcycle.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Motorcycle")));
			motorcycle.add(createPhysicsPanel(TextProvider.get("Acceleration") + ":", Physics.AlexPhysics.MOTORCYCLE_ACCELERATION, textFields));
			motorcycle.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.MOTORCYCLE_MAX_VELOCITY, textFields));
			motorcycle.add(createPhysicsPanel(TextProvider.get("Deceleration") +
				":", Physics.AlexPhysics.MOTORCYCLE_DECELERATION, textFields));
			motorcycle.add(createPhysicsPanel(TextProvider.get("MinVelocity") + ":", Physics.AlexPhysics.MOTORCYCLE_MIN_VELOCITY, textFields));

		return motorcycle;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelAlexKiddPeticopter(List<PhysicsTextField> textFields)
	{
		// When the row count is fixed, GridLayout derives the column count from the number of
		// components. Four fields in two rows give (4 + 2 - 1) / 2 = 2 columns.
		JPanel peticopter = new JPanel(new GridLayout(2, 1, 4, 4));
		peticopter.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Peticopter")));
			peticopter.add(createPhysicsPanel(TextProvider.get("Peticopter") + " " +
				TextProvider.get("Up") + ":", Physics.AlexPhysics.PETICOPTER_UP, textFields));
			peticopter.add(createPhysicsPanel(TextProvider.get("Peticopter") + " " +
				TextProvider.get("Down") + ":", Physics.AlexPhysics.PETICOPTER_DOWN, textFields));
			peticopter.add(createPhysicsPanel(TextProvider.get("Peticopter") + " " +
				TextProvider.get("Left") + ":", Physics.AlexPhysics.PETICOPTER_LEFT, textFields));
			peticopter.add(createPhysicsPanel(TextProvider.get("Peticopter") + " " +
				TextProvider.get("Right") + ":", Physics.AlexPhysics.PETICOPTER_RIGHT, textFields));

		return peticopter;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelAlexKiddBoat(List<PhysicsTextField> textFields)
	{
		// Same layout and parameter order as the motorcycle panel.
		JPanel boat = new JPanel(new GridLayout(2, 2, 4, 4));
		boat.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Boat")));
			boat.add(createPhysicsPanel(TextProvider.get("Acceleration") + ":", Physics.AlexPhysics.BOAT_ACCELERATION, textFields));
			boat.add(createPhysicsPanel(TextProvider.get("MaxVelocity") + ":", Physics.AlexPhysics.BOAT_MAX_VELOCITY, textFields));
			boat.add(createPhysicsPanel(TextProvider.get("Deceleration") +
				":", Physics.AlexPhysics.BOAT_DECELERATION, textFields));
			boat.add(createPhysicsPanel(TextProvider.get("MinVelocity") + ":", Physics.AlexPhysics.BOAT_MIN_VELOCITY, textFields));

		return boat;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelEnemies(List<PhysicsTextField> textFields)
	{
		// The monster bird section goes at the top, followed by fourteen more sections. The order
		// of the calls below sets both the on-screen order and the order of the fields in
		// textFields.
		JPanel enemies = new JPanel(new BorderLayout());
			enemies.add(KiddEd.wrapComponent(makePanelMonsterBird(textFields)), BorderLayout.NORTH);
		JPanel inner = addPanel(enemies, makePanelSmallPoisonousFish(textFields));
		inner = addPanel(inner, makePanelMerman(textFields));
		inner = addPanel(inner, makePanelKillerFish(textFields));
		inner = addPanel(inner, makePanelScorpionAndFlame(textFields));
		inner = addPanel(inner, makePanelMonsterFrog(textFields));
		inner = addPanel(inner, makePanelSeahorse(textFields));
		inner = addPanel(inner, makePanelVine(textFields));
		inner = addPanel(inner, makePanelFlyingFish(textFields));
		inner = addPanel(inner, makePanelHopper(textFields));
		inner = addPanel(inner, makePanelRollingRock(textFields));
		inner = addPanel(inner, makePanelBat(textFields));
		inner = addPanel(inner, makePanelMonkey(textFields));
		inner = addPanel(inner, makePanelLightningCloud(textFields));
		inner = addPanel(inner, makePanelOx(textFields));
		return KiddEd.wrapComponent(enemies);
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelHopper(List<PhysicsTextField> textFields)
	{
		// Initial and repeated jump velocity on the first row; horizontal velocity and gravity on
		// the second.
		JPanel hopper = new JPanel(new GridLayout(2, 2, 4, 4));
		hopper.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Hopper")));
			hopper.add(createPhysicsPanel(TextProvider.get("InitialJumpVelocity") + ":",
				Physics.HopperPhysics.INITIAL_JUMP_VELOCITY, textFields));
			hopper.add(createPhysicsPanel(TextProvider.get("JumpVelocity") + ":", Physics.HopperPhysics.JUMP_VELOCITY, textFields));
			hopper.add(createPhysicsPanel(TextProvider.get("HorizontalVelocity") + ":", Physics.HopperPhysics.HORIZONTAL_VELOCITY, textFields));
			hopper.add(createPhysicsPanel(TextProvider.get("Gravity") + ":", Physics.HopperPhysics.GRAVITY, textFields));

		return hopper;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelFlyingFish(List<PhysicsTextField> textFields)
	{
		// The second row holds two gravity entries, labelled 1 and 2, for GRAVITY1 and GRAVITY2.
		JPanel flyingFish = new JPanel(new GridLayout(2, 2, 4, 4));
		flyingFish.setBorder(BorderFactory.createTitledBorder(TextProvider.get("FlyingFish")));
			flyingFish.add(createPhysicsPanel(TextProvider.get("JumpVelocity") + ":", Physics.FlyingFishPhysics.JUMP_VELOCITY, textFields));
			flyingFish.add(createPhysicsPanel(TextProvider.get("HorizontalVelocity") + ":", Physics.FlyingFishPhysics.HORIZONTAL_VELOCITY, textFields));
			flyingFish.add(createPhysicsPanel(TextProvider.get("Gravity") + " 1:", Physics.FlyingFishPhysics.GRAVITY1, textFields));
			flyingFish.add(createPhysicsPanel(TextProvider.get("Gravity") + " 2:", Physics.FlyingFishPhysics.GRAVITY2, textFields));

		return flyingFish;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelVine(List<PhysicsTextField> textFields)
	{
		JPanel vine = new JPanel(new GridLayout(1, 2, 4, 4));
		vine.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Vine")));
			vine.add(createPhysicsPanel(TextProvider.get("VerticalVelocity") + ":", Physics.VinePhysics.VERTICAL_VELOCITY, textFields));
			vine.add(createPhysicsPanel(TextProvider.get("Duration") +
				":", Physics.VinePhysics.DURATION, textFields));

		return vine;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelMonsterFrog(List<PhysicsTextField> textFields)
	{
		JPanel monsterFrog = new JPanel(new GridLayout(1, 2, 4, 4));
		monsterFrog.setBorder(BorderFactory.createTitledBorder(TextProvider.get("MonsterFrog")));
			monsterFrog.add(createPhysicsPanel(TextProvider.get("JumpVelocity") + ":", Physics.MonsterFrogPhysics.JUMP_VELOCITY, textFields));
			monsterFrog.add(createPhysicsPanel(TextProvider.get("Gravity") + ":", Physics.MonsterFrogPhysics.GRAVITY, textFields));

		return monsterFrog;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelRollingRock(List<PhysicsTextField> textFields)
	{
		// The horizontal velocities sit side by side at the top, and gravity sits alone in a
		// one-cell grid at the bottom.
		JPanel rollingRock = new JPanel(new BorderLayout());
		rollingRock.setBorder(BorderFactory.createTitledBorder(TextProvider.get("RollingRock")));
			JPanel horizontalVelocity = new JPanel(new GridLayout(1, 2, 4, 4));
				rollingRock.add(KiddEd.wrapComponent(horizontalVelocity), BorderLayout.NORTH);
				horizontalVelocity.add(createPhysicsPanel(TextProvider.get("LeftVelocity") + ":",
					Physics.RollingRockPhysics.LEFT_VELOCITY, textFields));
				horizontalVelocity.add(createPhysicsPanel(TextProvider.get("RightVelocity") + ":",
					Physics.RollingRockPhysics.RIGHT_VELOCITY, textFields));
			JPanel verticalVelocity = new JPanel(new GridLayout(1, 1, 4, 4));
				rollingRock.add(KiddEd.wrapComponent(verticalVelocity), BorderLayout.SOUTH);
				verticalVelocity.add(createPhysicsPanel(TextProvider.get("Gravity") +
					":", Physics.RollingRockPhysics.GRAVITY, textFields));

		return rollingRock;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelMonsterBird(List<PhysicsTextField> textFields)
	{
		JPanel monsterBird = new JPanel(new GridLayout(1, 2, 4, 4));
		monsterBird.setBorder(BorderFactory.createTitledBorder(TextProvider.get("MonsterBird")));
			monsterBird.add(createPhysicsPanel(TextProvider.get("LeftVelocity") +
				":", Physics.MonsterBirdPhysics.LEFT_VELOCITY, textFields));
			monsterBird.add(createPhysicsPanel(TextProvider.get("RightVelocity") +
				":", Physics.MonsterBirdPhysics.RIGHT_VELOCITY, textFields));

		return monsterBird;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelScorpionAndFlame(List<PhysicsTextField> textFields)
	{
		// One pair of velocity entries is edited under a border that names both scorpion and
		// flame.
		JPanel scorpionAndFlame = new JPanel(new GridLayout(1, 2, 4, 4));
		scorpionAndFlame.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Scorpion") + " / " + TextProvider.get("Flame")));
			scorpionAndFlame.add(createPhysicsPanel(TextProvider.get("LeftVelocity") +
				":", Physics.ScorpionAndFlamePhysics.LEFT_VELOCITY, textFields));
			scorpionAndFlame.add(createPhysicsPanel(TextProvider.get("RightVelocity") +
				":", Physics.ScorpionAndFlamePhysics.RIGHT_VELOCITY, textFields));

		return scorpionAndFlame;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelSmallPoisonousFish(List<PhysicsTextField> textFields)
	{
		JPanel smallPoisonousFish = new JPanel(new GridLayout(1, 2, 4, 4));
		smallPoisonousFish.setBorder(BorderFactory.createTitledBorder(TextProvider.get("SmallPoisonousFish")));
			smallPoisonousFish.add(createPhysicsPanel(TextProvider.get("LeftVelocity") +
				":", Physics.SmallPoisonousFishPhysics.LEFT_VELOCITY, textFields));
			smallPoisonousFish.add(createPhysicsPanel(TextProvider.get("RightVelocity") +
				":", Physics.SmallPoisonousFishPhysics.RIGHT_VELOCITY, textFields));

		return smallPoisonousFish;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelKillerFish(List<PhysicsTextField> textFields)
	{
		JPanel killerFish = new JPanel(new GridLayout(1, 2, 4, 4));
		killerFish.setBorder(BorderFactory.createTitledBorder(TextProvider.get("KillerFish")));
			killerFish.add(createPhysicsPanel(TextProvider.get("LeftVelocity") +
				":", Physics.KillerFishPhysics.LEFT_VELOCITY, textFields));
			killerFish.add(createPhysicsPanel(TextProvider.get("RightVelocity") +
				":", Physics.KillerFishPhysics.RIGHT_VELOCITY, textFields));

		return killerFish;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelBat(List<PhysicsTextField> textFields)
	{
		JPanel bat = new JPanel(new GridLayout(1, 2, 4, 4));
		bat.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Bat")));
			bat.add(createPhysicsPanel(TextProvider.get("LeftVelocity") +
				":", Physics.BatPhysics.LEFT_VELOCITY, textFields));
			bat.add(createPhysicsPanel(TextProvider.get("RightVelocity") +
				":", Physics.BatPhysics.RIGHT_VELOCITY, textFields));

		return bat;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelSeahorse(List<PhysicsTextField> textFields)
	{
		JPanel seahorse = new JPanel(new GridLayout(1, 2, 4, 4));
		seahorse.setBorder(BorderFactory.createTitledBorder(TextProvider.get("SeaHorse")));
			seahorse.add(createPhysicsPanel(TextProvider.get("LeftVelocity") +
				":", Physics.SeahorsePhysics.LEFT_VELOCITY, textFields));
			seahorse.add(createPhysicsPanel(TextProvider.get("RightVelocity") +
				":", Physics.SeahorsePhysics.RIGHT_VELOCITY, textFields));

		return seahorse;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelMerman(List<PhysicsTextField> textFields)
	{
		JPanel merman = new JPanel(new GridLayout(1, 1, 4, 4));
		merman.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Merman")));
			merman.add(createPhysicsPanel(TextProvider.get("VerticalVelocity") + ":", Physics.MermanPhysics.VERTICAL_VELOCITY, textFields));

		return merman;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelMonkey(List<PhysicsTextField> textFields)
	{
		JPanel monkey = new JPanel(new GridLayout(1, 1, 4, 4));
		monkey.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Monkey")));
			// The field is labelled Duration, but it edits MonkeyPhysics.THROW_DURATION.
			monkey.add(createPhysicsPanel(TextProvider.get("Duration") +
				":", Physics.MonkeyPhysics.THROW_DURATION, textFields));

		return monkey;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelLightningCloud(List<PhysicsTextField> textFields)
	{
		JPanel lightningCloud = new JPanel(new GridLayout(1, 1, 4, 4));
		lightningCloud.setBorder(BorderFactory.createTitledBorder(TextProvider.get("LightningCloud")));
			lightningCloud.add(createPhysicsPanel(TextProvider.get("HorizontalVelocity") +
				":", Physics.LightningCloudPhysics.HORIZONTAL_VELOCITY, textFields));

		return lightningCloud;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelOx(List<PhysicsTextField> textFields)
	{
		JPanel ox = new JPanel(new GridLayout(1, 1, 4, 4));
		ox.setBorder(BorderFactory.createTitledBorder(TextProvider.get("Ox")));
			ox.add(createPhysicsPanel(TextProvider.get("HorizontalVelocity") +
				":", Physics.OxPhysics.HORIZONTAL_VELOCITY, textFields));

		return ox;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelMissiles(List<PhysicsTextField> textFields)
	{
		JPanel missiles = new JPanel(new BorderLayout());
		missiles.add(KiddEd.wrapComponent(makePanelShockingWavesOfDestruction(textFields)), BorderLayout.NORTH);
			// With only two sections, the panel returned by this single addPanel call is not
			// needed.
			addPanel(missiles, makePanelVehicleMissile(textFields));
		return KiddEd.wrapComponent(missiles);
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelShockingWavesOfDestruction(List<PhysicsTextField> textFields)
	{
		JPanel shockingWavesOfDestruction = new JPanel(new GridLayout(1, 2, 4, 4));
		shockingWavesOfDestruction.setBorder(BorderFactory.createTitledBorder(TextProvider.get("ShockingWavesOfDestruction")));
			shockingWavesOfDestruction.add(createPhysicsPanel(TextProvider.get("LeftVelocity") +
				":", Physics.ShockingWavesOfDestructionPhysics.LEFT_VELOCITY, textFields));
			shockingWavesOfDestruction.add(createPhysicsPanel(TextProvider.get("RightVelocity") +
				":", Physics.ShockingWavesOfDestructionPhysics.RIGHT_VELOCITY, textFields));

		return shockingWavesOfDestruction;
	}

	/**
	 * @param textFields list to fill
	 */
	private JPanel makePanelVehicleMissile(List<PhysicsTextField> textFields)
	{
		JPanel vehicleMissile = new JPanel(new GridLayout(1, 2, 4, 4));
		vehicleMissile.setBorder(BorderFactory.createTitledBorder(TextProvider.get("VehicleMissile")));
			vehicleMissile.add(createPhysicsPanel(TextProvider.get("LeftVelocity") +
				":", Physics.VehicleMissilePhysics.LEFT_VELOCITY, textFields));
			vehicleMissile.add(createPhysicsPanel(TextProvider.get("RightVelocity") +
				":", Physics.VehicleMissilePhysics.RIGHT_VELOCITY, textFields));

		return vehicleMissile;
	}

	/**
	 * Creates and returns a new {@link JPanel} containing a {@link JLabel} with the given text on the left and
	 * a {@link PhysicsTextField} on the right.
	 */
	private JPanel createPhysicsPanel(String label, final Physics.CharacterPhysics characterPhysics, List<PhysicsTextField> textFields)
	{
		// The label goes west and the field east, so the field keeps its preferred width and stays
		// at the right edge whatever the label's length.
		JPanel panel = new JPanel(new BorderLayout(4, 4));
			panel.add(new JLabel(label), BorderLayout.WEST);
				// The field is registered in textFields as it is created.
				panel.add(newPhysicsTextField(characterPhysics, textFields), BorderLayout.EAST);
		return panel;
	}

	/**
	 * Sets the given {@link JPanel} as the root view of a new {@link JScrollPane} and then returns
	 * the {@link JScrollPane}.
	 */
	private static JScrollPane createPhysicsTab(JPanel panel)
	{
		// Horizontal scrolling is disabled, so content must fit the tab's width. The overridden
		// preferred size below adds room for the vertical bar.
		JScrollPane scrollPane = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
		{
			@Override
			public Dimension getPreferredSize()
			{
				Dimension preferredSize = super.getPreferredSize();
				// This is the bar's laid-out width, which is 0 before the scroll pane has been
				// laid out.
				int vsbWidth = getVerticalScrollBar().getWidth();
				// Add width of vertical scroll bar, limit height to 800
				return new Dimension((int) preferredSize.getWidth() + vsbWidth, Math.min(800, (int) preferredSize.getHeight()));
			}
		};
		// Scrolls 16 pixels per wheel notch or arrow click instead of the small default step.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		return scrollPane;
	}

	/**
	 * Creates and returns a new instance of {@code PhysicsTextField} for the given
	 * {@link Physics.CharacterPhysics} and adds it to the specified {@link List}.
	 */
	private PhysicsTextField newPhysicsTextField(Physics.CharacterPhysics characterPhysics, List<PhysicsTextField> textFields)
	{
		PhysicsTextField physicsTextField = new PhysicsTextField(characterPhysics);
		textFields.add(physicsTextField);
		return physicsTextField;
	}

	// Adds a new BorderLayout panel to the south of the given panel, puts the
	// given content at the north of the new panel and returns the new panel,
	// so that further content can be chained below it.
	private static JPanel addPanel(JPanel panel, JPanel content)
	{
		// Example: addPanel(a, b) returns c, with b wrapped at c's north and c at a's south.
		// Passing c to the next call places the next section under b.
		JPanel inner = new JPanel(new BorderLayout());
			panel.add(inner, BorderLayout.SOUTH);
			inner.add(KiddEd.wrapComponent(content), BorderLayout.NORTH);
		return inner;
	}

	/**
	 * Opens the physics editor, creating it for the specified {@link Physics} instance if it does not exist yet.
	 */
	public static void open(JFrame parent, Physics physics, Properties properties)
	{
		// An existing editor keeps the Physics it was built with and only reloads its fields. The
		// physics argument is used only when the instance is first created.
		if (editor != null)
		{
			for (PhysicsTextField textField : editor.textFields)
				textField.reloadValue();
		}
		else
		{
			editor = new PhysicsEditor(physics);
				try
				{
					// Reads the WindowPhysicsEditorX and WindowPhysicsEditorY keys written by
					// saveState. A key that getInt cannot parse throws NumberFormatException, and
					// the catch block falls back to centring on the parent.
					editor.setLocation(
						properties.getInt("Window" + editor.getClass().getSimpleName() + "X"),
						properties.getInt("Window" + editor.getClass().getSimpleName() + "Y")
					);
				}
				catch (NumberFormatException nfe)
				{
					// Default location is relative to the parent frame
					editor.setLocationRelativeTo(parent);
				}

				try
				{
					// Handled separately from location, so a saved position with no saved size
					// still restores the position and packs the dialog to its preferred size.
					editor.setSize(
						properties.getInt("Window" + editor.getClass().getSimpleName() + "Width"),
						properties.getInt("Window" + editor.getClass().getSimpleName() + "Height")
					);
				}
				catch (NumberFormatException nfe)
				{
					// Default size is the preferred size
					editor.pack();
				}
		}

		// Runs on every open, including for a reused editor. When ScreenUtilities.getScreen
		// returns null for the dialog, the dialog is recentred on the parent.
		if (ScreenUtilities.getScreen(editor) == null)
			editor.setLocationRelativeTo(parent);
		// A new editor already holds values read in its field constructors, and a reused one was
		// reloaded above.
		editor.setVisible(true);
	}

	/**
	 * Hides the physics editor if it exists.
	 */
	public static void close()
	{
		// Hides without disposing, so the fields, the model listener and the window position are
		// kept for the next open.
		if (editor != null)
			editor.setVisible(false);
	}

	/**
	 * Disposes of the physics editor.
	 */
	public static void destroy()
	{
		// Disposing releases the window. Clearing the reference makes the next open build a new
		// dialog and read its saved position and size again.
		if (editor != null)
			editor.dispose();
		editor = null;
	}

	/**
	 * Saves the current state of the physics editor in the specified {@link Properties}.
	 */
	public static void saveState(Properties properties)
	{
		// Does nothing until the editor has been opened at least once, or after destroy. In those
		// cases the previously saved values are left as they are.
		if (editor != null)
		{
			// Keys are built from the class's simple name, giving WindowPhysicsEditorOpen, X, Y,
			// Width and Height. Visibility is stored as the string true or false, and open reads
			// back X, Y, Width and Height.
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Open", editor.isVisible() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "X", editor.getX() + "");
			properties.setProperty("Window" + editor.getClass().getSimpleName() + "Y", editor.getY() + "");
			// Size is saved only while the dialog is resizable, which a JDialog is unless
			// setResizable(false) has been called.
			if (editor.isResizable())
			{
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Width", editor.getWidth() + "");
				properties.setProperty("Window" + editor.getClass().getSimpleName() + "Height", editor.getHeight() + "");
			}
		}
	}

	/**
	 * An integer field bound to one CharacterPhysics entry of the outer physics. Signed entries
	 * also get a decimal document, and the field swaps between the two. Every accessor below
	 * checks which document is installed, so the same 16-bit value can be shown either as whole
	 * sub-pixels or as pixels with fractions.
	 */
	private class PhysicsTextField extends IntegerTextField
	{
		/**
		 * Field initialisers run after the superclass constructor, so this captures the document
		 * IntegerTextField installed, before any swap.
		 */
		private final Document integerDocument = this.getDocument();
		/**
		 * Null for unsigned entries, which therefore always stay in the integer view whatever
		 * PhysicsUnit says.
		 */
		private final Document decimalDocument;
		/**
		 * Assigned only after updateDocument in the constructor. updateDocument does not read it,
		 * but reloadValue and writeValue do.
		 */
		private final Physics.CharacterPhysics characterPhysics;

		/**
		 * Creates a new {@code PhysicsTextField} with the size, value and sign settings of the given
		 * {@link Physics.CharacterPhysics}.
		 */
		public PhysicsTextField(Physics.CharacterPhysics characterPhysics)
		{
			// The starting value comes from the outer physics, which the editor assigns before
			// building any field.
			super(characterPhysics.getSize(), physics.getValue(characterPhysics), characterPhysics.isSigned());

			if (characterPhysics.isSigned())
			{
				// Custom fixed point document for signed text fields
				this.decimalDocument = new PlainDocument()
				{
					@Override
					public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
					{
						// Inserts are dropped once the text already holds getMaxLength, 12,
						// characters or more.
						if (getLength() >= getMaxLength())
							return;

						// A minus sign survives only as the first character of text inserted at
						// offset 0, and every other character except digits and dots is stripped.
						// Example: typing -1.5x at offset 0 inserts -1.5, and pasting 2-3 inserts
						// 23.
						if (isSigned() && offs == 0 && str.length() > 0 && str.charAt(0) == '-')
							super.insertString(offs, '-' + str.substring(1).replaceAll("[^0-9.]", ""), a);
						else
							super.insertString(offs, str.replaceAll("[^0-9.]", ""), a);

						// Calls actionPerformed only when the edit leaves text behind, so emptying
						// the field does not trigger it.
						if (getLength() > 0)
							actionPerformed();
					}

					@Override
					public void remove(int offs, int len) throws BadLocationException
					{
						super.remove(offs, len);
						if (getLength() > 0)
							actionPerformed();
					}
				};

				this.setColumns(8);
			}
			else
				this.decimalDocument = null;

			// Installs the document for the current PhysicsUnit and shows the value set by super
			// in that document's format.
			this.updateDocument();

			this.characterPhysics = characterPhysics;

			// Entries the model reports as invalid are cleared and disabled at once. reloadValue
			// needs characterPhysics, so this check must follow the assignment.
			if (!physics.isValid(characterPhysics))
				this.reloadValue();
		}

		@Override
		protected int getMaxLength()
		{
			// Also the limit checked by the decimal document's insertString.
			return 12;
		}

		@Override
		public int getValue()
		{
			// In the decimal view the text is in pixels. It is converted to sub-pixels by
			// multiplying by 256 and rounding, then masked to 16 bits, so negative numbers come
			// back as their two's complement. Example: -1.5 gives -384, returned as 65152; 0.001
			// gives round(0.256) = 0.
			if (this.getDocument() == decimalDocument)
			{
				try
				{
					int v = Math.round(Float.parseFloat(this.getText()) * 256f);
					return v & 0xFFFF;
				}
				catch (NumberFormatException nfe)
				{
					// Text that Float.parseFloat rejects, such as an empty field, a lone minus
					// sign or 1.2.3, reads as 0.
					return 0;
				}
			}
			else
			{
				return super.getValue();
			}
		}

		@Override
		protected String getValueString()
		{
			if (this.getDocument() == decimalDocument)
			{
				// The short cast turns the masked value back into a signed one before scaling, so
				// 65152 becomes -384 and is formatted as -1.5.
				float f = (short) this.getValue() / 256f;
				return FORMAT_FIXED_POINT.format(f);
			}
			else
				return super.getValueString();
		}

		@Override
		public void setValue(int newValue)
		{
			if (this.getDocument() == decimalDocument)
			{
				// Uses the same short conversion as getValueString, so a raw 65152 and -384 both
				// display as -1.5. Bits above the low 16 are dropped by the cast.
				short v = (short) newValue;
				float f = v / 256f;
				this.setText(FORMAT_FIXED_POINT.format(f));
			}
			else
				super.setValue(newValue);
		}

		@Override
		public void setText(String text)
		{
			// While the field is disabled, only null or empty text gets through, so an invalid
			// entry stays blank even when setValue or a reload tries to show a number.
			if (this.isEnabled() || text == null || text.isEmpty())
				super.setText(text);
		}

		public void updateDocument()
		{
			// The value is read through the currently installed document before swapping, so it
			// survives the switch. Example: integer text 384 is read as 384, the decimal document
			// is installed, and setValue shows 1.5.
			int value = getValue();

			// Unsigned fields, or unit 0, use the integer document. Any other PhysicsUnit value
			// selects the decimal one.
			if (decimalDocument == null || KiddEd.properties.getInt("PhysicsUnit") == 0)
				this.setDocument(integerDocument);
			else
				this.setDocument(decimalDocument);

			this.setValue(value);
		}

		public void reloadValue()
		{
			// Invalid entries are emptied before being disabled. setText accepts the empty string
			// whether the field is enabled or not.
			if (!physics.isValid(characterPhysics))
			{
				setText("");
				setEnabled(false);
			}
			else
				setValue(physics.getValue(characterPhysics));
		}

		public void writeValue()
		{
			// Entries that are invalid for the current model are never written, whatever the field
			// shows.
			if (physics.isValid(characterPhysics))
				physics.setValue(characterPhysics, getValue());
		}
	}
}
